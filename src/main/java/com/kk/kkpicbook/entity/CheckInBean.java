/*
 * Carries the result of a check-in as a BaseBean subtype holding a DataBean with first-login medal
 * details, a gold reward, login day counters and a list of consecutive-day reward entries. The
 * DataBean and its reward list are both created eagerly. A new CheckInBean therefore gives a
 * non-null data object with an empty list that callers can iterate before anything is filled in.
 * setData or setConsecutiveRewards can still replace them with null.
 */
package com.kk.kkpicbook.entity;

import java.util.ArrayList;
import java.util.List;

public class CheckInBean extends BaseBean {

    private DataBean data = new DataBean();

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String firstLoginMedalName;
        private String firstLoginMedalUrl;
        private boolean firstLogin;
        private int goldReward;
        /**
         * loginDays and consecutiveLoginDays are stored independently; nothing here keeps one
         * consistent with the other.
         */
        private int loginDays;
        private int consecutiveLoginDays;
        /**
         * Starts as an empty ArrayList, so a loop over getConsecutiveRewards() on a new DataBean
         * runs zero times instead of failing.
         */
        private List<ConsecutiveRewardsBean> consecutiveRewards = new ArrayList<>();

        public String getFirstLoginMedalName() {
            return firstLoginMedalName;
        }

        public void setFirstLoginMedalName(String firstLoginMedalName) {
            this.firstLoginMedalName = firstLoginMedalName;
        }

        public String getFirstLoginMedalUrl() {
            return firstLoginMedalUrl;
        }

        public void setFirstLoginMedalUrl(String firstLoginMedalUrl) {
            this.firstLoginMedalUrl = firstLoginMedalUrl;
        }

        public boolean isFirstLogin() {
            return firstLogin;
        }

        public void setFirstLogin(boolean firstLogin) {
            this.firstLogin = firstLogin;
        }

        public int getGoldReward() {
            return goldReward;
        }

        public void setGoldReward(int goldReward) {
            this.goldReward = goldReward;
        }

        public int getLoginDays() {
            return loginDays;
        }

        public void setLoginDays(int loginDays) {
            this.loginDays = loginDays;
        }

        public int getConsecutiveLoginDays() {
            return consecutiveLoginDays;
        }

        public void setConsecutiveLoginDays(int consecutiveLoginDays) {
            this.consecutiveLoginDays = consecutiveLoginDays;
        }

        public List<ConsecutiveRewardsBean> getConsecutiveRewards() {
            return consecutiveRewards;
        }

        public void setConsecutiveRewards(List<ConsecutiveRewardsBean> consecutiveRewards) {
            this.consecutiveRewards = consecutiveRewards;
        }

        /**
         * One entry in the consecutive-login reward row. rewardNum and day are strings, so any
         * numeric use needs parsing by the caller, and that parsing can fail on non-numeric text.
         * finished defaults to false.
         */
        public static class ConsecutiveRewardsBean {
            private String rewardNum;
            private boolean finished;
            private String day;

            public String getRewardNum() {
                return rewardNum;
            }

            public void setRewardNum(String rewardNum) {
                this.rewardNum = rewardNum;
            }

            public boolean isFinished() {
                return finished;
            }

            public void setFinished(boolean finished) {
                this.finished = finished;
            }

            public String getDay() {
                return day;
            }

            public void setDay(String day) {
                this.day = day;
            }
        }
    }
}
