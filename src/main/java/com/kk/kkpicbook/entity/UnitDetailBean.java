/*
 * Holds the detail of one unit inside a BaseBean subtype: a gold amount, counts of listened,
 * repeated and total items, medal fields, a needReported flag, and the unit's books split into
 * unlocked and locked BookBean lists. data and both lists start null, so a caller must check each
 * one before reading or iterating it.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class UnitDetailBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private int goldAmount;
        /**
         * The three counts are stored as given. A progress figure such as listened out of total
         * must be computed by the caller; for example, 3 and 10 give 3/10, and a totalCount of 0
         * must be guarded against before dividing.
         */
        private int listenedCount;
        private int repeatedCount;
        private int totalCount;
        private int medalId;
        private String medalName;
        private int medalIconLevel;
        private String medalIconUrl;
        /**
         * Defaults to false on a new DataBean.
         */
        private boolean needReported;
        /**
         * The two lists are independent, and nothing here stops a BookBean from appearing in both
         * or in neither.
         */
        private List<BookBean> unLockedList;
        private List<BookBean> lockedList;

        public int getGoldAmount() {
            return goldAmount;
        }

        public void setGoldAmount(int goldAmount) {
            this.goldAmount = goldAmount;
        }

        public int getListenedCount() {
            return listenedCount;
        }

        public void setListenedCount(int listenedCount) {
            this.listenedCount = listenedCount;
        }

        public int getRepeatedCount() {
            return repeatedCount;
        }

        public void setRepeatedCount(int repeatedCount) {
            this.repeatedCount = repeatedCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getMedalId() {
            return medalId;
        }

        public void setMedalId(int medalId) {
            this.medalId = medalId;
        }

        public String getMedalName() {
            return medalName;
        }

        public void setMedalName(String medalName) {
            this.medalName = medalName;
        }

        public int getMedalIconLevel() {
            return medalIconLevel;
        }

        public void setMedalIconLevel(int medalIconLevel) {
            this.medalIconLevel = medalIconLevel;
        }

        public String getMedalIconUrl() {
            return medalIconUrl;
        }

        public void setMedalIconUrl(String medalIconUrl) {
            this.medalIconUrl = medalIconUrl;
        }

        public boolean isNeedReported() {
            return needReported;
        }

        public void setNeedReported(boolean needReported) {
            this.needReported = needReported;
        }

        public List<BookBean> getUnLockedList() {
            return unLockedList;
        }

        public void setUnLockedList(List<BookBean> unLockedList) {
            this.unLockedList = unLockedList;
        }

        public List<BookBean> getLockedList() {
            return lockedList;
        }

        public void setLockedList(List<BookBean> lockedList) {
            this.lockedList = lockedList;
        }
    }
}
