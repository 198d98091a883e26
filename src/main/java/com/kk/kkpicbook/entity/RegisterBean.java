/*
 * Reply to registration with the same shape as LoginViaDeviceBean: a token string and a long user
 * id.
 */
package com.kk.kkpicbook.entity;

public class RegisterBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String token;
        private long userId;

        public String getToken() {
            return token;
        }

        public long getUserId() {
            return userId;
        }
    }
}
