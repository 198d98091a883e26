/*
 * Reply whose data holds unLock, a flag, and goldOwe, an integer gold amount, read through
 * isUnLock and getGoldOwe.
 */
package com.kk.kkpicbook.entity;

public class UnitUnlockBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private boolean unLock;
        private int goldOwe;

        public boolean isUnLock() {
            return unLock;
        }

        public int getGoldOwe() {
            return goldOwe;
        }
    }
}
