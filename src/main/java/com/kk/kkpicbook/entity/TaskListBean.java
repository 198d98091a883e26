/*
 * Reply listing tasks, each with a long hist id, icon URL, title, description, reward number,
 * status and a redirect slot string. status is the only field with a setter, so an item can move
 * from 1, done, to 2, claimed, locally without a new reply.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class TaskListBean extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * status: 0 to do, 1 done and not claimed, 2 claimed.
     * redirectSlot: "HOME-PAGE", "COLLECT-PAGE" or "PRESENT-PAGE".
     */
    public static class DataBean {

        private long histId;
        private String iconUrl;
        private String title;
        private String desc;
        private int rewardNum;
        private int status;
        /**
         * Kept as a plain string; values outside the three listed are not rejected here.
         */
        private String redirectSlot;

        public long getHistId() {
            return histId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public int getRewardNum() {
            return rewardNum;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getRedirectSlot() {
            return redirectSlot;
        }
    }
}
