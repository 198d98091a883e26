/*
 * Maps only result.overall, the overall score, as an int; any other fields in the scoring JSON are
 * not mapped by this class.
 */
package com.kk.kkpicbook.entity;

/**
 * Result JSON of the speech-scoring SDK, not a server reply.
 */
public class FollowScoreBean {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {

        private int overall;

        public int getOverall() {
            return overall;
        }
    }
}
