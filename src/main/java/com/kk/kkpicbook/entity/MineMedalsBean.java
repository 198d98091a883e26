/*
 * Reply whose data is a list of medal grades; each grade carries acquiredCount and totalCount
 * beside its MedalBean list, and nothing here checks that those counts agree with the list.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class MineMedalsBean extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One medal grade.
     */
    public static class DataBean {

        private int acquiredCount;
        private int totalCount;
        private List<MedalBean> medals;

        public int getAcquiredCount() {
            return acquiredCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public List<MedalBean> getMedals() {
            return medals;
        }
    }
}
