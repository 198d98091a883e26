/*
 * Holds medal details for one unit group inside a BaseBean subtype: the condition unit's id and
 * name, an icon address, an unlock date kept as text, a float unlock rate and an int status.
 * Unlike CheckInBean, data starts null here, so callers must check getData() before reading any
 * field.
 */
package com.kk.kkpicbook.entity;

public class GetMedalInfoBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * 单元组ID
         */
        private int conditionUnitId;
        private String conditionUnitName;
        private String detailIconUrl;
        private String unlockDate;
        /**
         * A float with no range check; this class does not fix whether it holds a fraction or a
         * percentage.
         */
        private float unlockRate;
        /**
         * A raw int whose meanings are not defined in this class; a new DataBean reports 0.
         */
        private int status;

        public int getConditionUnitId() {
            return conditionUnitId;
        }

        public void setConditionUnitId(int conditionUnitId) {
            this.conditionUnitId = conditionUnitId;
        }

        public String getConditionUnitName() {
            return conditionUnitName;
        }

        public void setConditionUnitName(String conditionUnitName) {
            this.conditionUnitName = conditionUnitName;
        }

        public String getDetailIconUrl() {
            return detailIconUrl;
        }

        public void setDetailIconUrl(String detailIconUrl) {
            this.detailIconUrl = detailIconUrl;
        }

        public String getUnlockDate() {
            return unlockDate;
        }

        public void setUnlockDate(String unlockDate) {
            this.unlockDate = unlockDate;
        }

        public float getUnlockRate() {
            return unlockRate;
        }

        public void setUnlockRate(float unlockRate) {
            this.unlockRate = unlockRate;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
