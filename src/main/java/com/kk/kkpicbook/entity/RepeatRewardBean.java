/*
 * Reply whose data holds repeatedSharedReward, one integer amount, the counterpart of
 * ReadRewardBean.
 */
package com.kk.kkpicbook.entity;

public class RepeatRewardBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int repeatedSharedReward;

        public int getRepeatedSharedReward() {
            return repeatedSharedReward;
        }
    }
}
