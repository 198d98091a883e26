/*
 * Reply whose data holds only a new token string; unlike the login replies it carries no user id.
 */
package com.kk.kkpicbook.entity;

public class RefreshTokenBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
