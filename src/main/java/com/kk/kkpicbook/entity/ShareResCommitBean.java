/*
 * Reply whose data holds a single flag, canReward; when data is absent getData returns null.
 */
package com.kk.kkpicbook.entity;

public class ShareResCommitBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private boolean canReward;

        public boolean isCanReward() {
            return canReward;
        }
    }
}
