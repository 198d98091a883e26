/*
 * Reply carrying temporary upload credentials for file storage: the inherited success flag tells
 * whether data is usable, and DataBean holds the key pair, security token, endpoint, bucket name
 * and save path. There are no setters, so every value comes only from the parsed reply.
 */
package com.kk.kkpicbook.entity;

public class AliyunTokenBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        private String endpoint;
        private String bucketName;
        private String savePath;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getSavePath() {
            return savePath;
        }
    }
}
