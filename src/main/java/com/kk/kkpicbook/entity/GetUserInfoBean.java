/*
 * Reply whose data is a full UserBean with profile fields and gold counters.
 */
package com.kk.kkpicbook.entity;

public class GetUserInfoBean extends BaseBean {

    private UserBean data;

    public UserBean getData() {
        return data;
    }
}
