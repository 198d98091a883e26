/*
 * Reply whose data holds one flag, read through isIsAchieved because the field name already starts
 * with "is".
 */
package com.kk.kkpicbook.entity;

public class TaskRewardBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private boolean isAchieved;

        public boolean isIsAchieved() {
            return isAchieved;
        }
    }
}
