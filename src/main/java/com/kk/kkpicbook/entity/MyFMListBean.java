/*
 * Reply listing FM audio items, each with id, name, audio and cover URLs, uploader name and
 * length. data is declared as ArrayList rather than List and DataBean is Serializable, so the list
 * itself is a Serializable value that can be put straight into an extra.
 */
package com.kk.kkpicbook.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, because the list is passed to the FM player as an extra.
 */
public class MyFMListBean extends BaseBean implements Serializable {

    private ArrayList<DataBean> data;

    public ArrayList<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int id;
        private String fmName;
        private String fmUrl;
        private String fmCoverUrl;
        private String uploadUserName;
        /**
         * fmLength is a string, unlike the numeric fields, so whatever duration format the reply
         * uses passes through untouched.
         */
        private String fmLength;

        public int getId() {
            return id;
        }

        public String getFmName() {
            return fmName;
        }

        public String getFmUrl() {
            return fmUrl;
        }

        public String getFmCoverUrl() {
            return fmCoverUrl;
        }

        public String getUploadUserName() {
            return uploadUserName;
        }

        public String getFmLength() {
            return fmLength;
        }
    }
}
