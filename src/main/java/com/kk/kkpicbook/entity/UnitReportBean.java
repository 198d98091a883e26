/*
 * Holds a unit report inside a BaseBean subtype: a unit name, a picture address, a word count and
 * a gold reward for sharing. data starts null until setData is called.
 */
package com.kk.kkpicbook.entity;

public class UnitReportBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String unitName;
        private String unitPic;
        private int wordNum;
        /**
         * A plain int with no range check; a new DataBean reports 0.
         */
        private int shareGoldReward;

        public int getShareGoldReward() {
            return shareGoldReward;
        }

        public void setShareGoldReward(int shareGoldReward) {
            this.shareGoldReward = shareGoldReward;
        }

        public String getUnitName() {
            return unitName;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public String getUnitPic() {
            return unitPic;
        }

        public void setUnitPic(String unitPic) {
            this.unitPic = unitPic;
        }

        public int getWordNum() {
            return wordNum;
        }

        public void setWordNum(int wordNum) {
            this.wordNum = wordNum;
        }

    }
}
