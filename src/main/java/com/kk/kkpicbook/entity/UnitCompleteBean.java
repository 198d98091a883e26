/*
 * Carries the outcome of finishing a unit as a BaseBean subtype: a history id, book and unit gold
 * rewards, a medal name, icon address and icon level, and three first-time flags. The DataBean is
 * created eagerly, so getData() on a new instance returns an object whose ints are 0, strings null
 * and flags false.
 */
package com.kk.kkpicbook.entity;

public class UnitCompleteBean extends BaseBean {

    private DataBean data = new DataBean();

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Same name and int type as WorkBean.histId; nothing in this class links the two.
         */
        private int histId;
        /**
         * bookReward and unitReward are separate ints and no total is kept, so a caller that shows
         * a combined reward must add them itself; for example, 5 and 20 give 25.
         */
        private int bookReward;
        private int unitReward;
        private String medalIconUrl;
        /**
         * The three first-time flags default to false, so an unfilled DataBean reports no first
         * book, no first perfect and no first unit.
         */
        private boolean userFirstBook;
        private boolean userFirstPerfect;
        private boolean userFirstUnit;
        private String medalName;
        /**
         * An int level whose meanings are not defined here; a new instance reports 0.
         */
        private int medalIconLevel;

        public int getHistId() {
            return histId;
        }

        public void setHistId(int histId) {
            this.histId = histId;
        }

        public int getBookReward() {
            return bookReward;
        }

        public void setBookReward(int bookReward) {
            this.bookReward = bookReward;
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

        public String getMedalName() {
            return medalName;
        }

        public void setMedalName(String medalName) {
            this.medalName = medalName;
        }

        public int getUnitReward() {
            return unitReward;
        }

        public void setUnitReward(int unitReward) {
            this.unitReward = unitReward;
        }

        public boolean isUserFirstBook() {
            return userFirstBook;
        }

        public void setUserFirstBook(boolean userFirstBook) {
            this.userFirstBook = userFirstBook;
        }

        public boolean isUserFirstPerfect() {
            return userFirstPerfect;
        }

        public void setUserFirstPerfect(boolean userFirstPerfect) {
            this.userFirstPerfect = userFirstPerfect;
        }

        public boolean isUserFirstUnit() {
            return userFirstUnit;
        }

        public void setUserFirstUnit(boolean userFirstUnit) {
            this.userFirstUnit = userFirstUnit;
        }

    }
}
