/*
 * Reply for one FM audio item: id, name, audio and cover URLs, uploader name and collect status,
 * plus the paging fields currentPage, frontPage and nextPage. The item fields have setters, so the
 * current item can be rebuilt or edited in place, while the page fields have getters only and stay
 * exactly as received.
 */
package com.kk.kkpicbook.entity;

public class FMPlayBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * fmStatus: 1 collected.
     */
    public static class DataBean {

        private int id;
        private String fmName;
        private String fmUrl;
        private String fmCoverUrl;
        private String uploadUserName;
        private int fmStatus;
        /**
         * currentPage, frontPage and nextPage have no setters; they change only when a new reply
         * is parsed.
         */
        private int currentPage;
        private int frontPage;
        private int nextPage;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getFmName() {
            return fmName;
        }

        public void setFmName(String fmName) {
            this.fmName = fmName;
        }

        public String getFmUrl() {
            return fmUrl;
        }

        public void setFmUrl(String fmUrl) {
            this.fmUrl = fmUrl;
        }

        public String getFmCoverUrl() {
            return fmCoverUrl;
        }

        public void setFmCoverUrl(String fmCoverUrl) {
            this.fmCoverUrl = fmCoverUrl;
        }

        public String getUploadUserName() {
            return uploadUserName;
        }

        public void setUploadUserName(String uploadUserName) {
            this.uploadUserName = uploadUserName;
        }

        public int getFmStatus() {
            return fmStatus;
        }

        /**
         * Lets the collected state be flipped locally; write 1 for collected so the value keeps
         * the meaning documented on the class.
         */
        public void setFmStatus(int fmStatus) {
            this.fmStatus = fmStatus;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public int getFrontPage() {
            return frontPage;
        }

        public int getNextPage() {
            return nextPage;
        }
    }
}
