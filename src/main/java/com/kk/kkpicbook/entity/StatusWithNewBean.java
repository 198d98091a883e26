/*
 * Reply whose data holds one flag, registered, with no token or user id beside it.
 */
package com.kk.kkpicbook.entity;

public class StatusWithNewBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private boolean registered;

        public boolean isRegistered() {
            return registered;
        }
    }
}
