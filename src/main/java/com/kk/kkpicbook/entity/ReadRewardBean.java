/*
 * Reply whose data holds listenedSharedReward, a single integer reward amount read only through
 * its getter.
 */
package com.kk.kkpicbook.entity;

public class ReadRewardBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int listenedSharedReward;

        public int getListenedSharedReward() {
            return listenedSharedReward;
        }
    }
}
