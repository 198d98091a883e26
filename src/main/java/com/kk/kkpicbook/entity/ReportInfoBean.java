/*
 * Holds a period report inside a BaseBean subtype: five counts of new units and of books and words
 * read or repeated, a matching Rose int for each count, the start and end of the queried range as
 * longs, and hasPre/hasNext flags for neighbouring ranges. data starts null, so getData() must be
 * checked before use.
 */
package com.kk.kkpicbook.entity;

public class ReportInfoBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private int newUnitNum;
        private int bookReadedNum;
        private int bookRepeatedNum;
        private int wordReadedNum;
        private int wordRepeatedNum;
        /**
         * hasNext and hasPre both default to false, so a new DataBean reports no neighbouring
         * range in either direction.
         */
        private boolean hasNext;
        private boolean hasPre;
        /**
         * queryEnd and queryStart are longs whose unit is not fixed here, and nothing checks that
         * queryStart is not after queryEnd.
         */
        private long queryEnd;
        private long queryStart;
        /**
         * Each Rose field pairs with the count of the same stem, for example bookReadedNumRose
         * with bookReadedNum. Like its count it is an int, so it may hold zero or a negative
         * value, and it is only stored here, never computed.
         */
        private int bookReadedNumRose;
        private int bookRepeatedNumRose;
        private int wordReadedNumRose;
        private int wordRepeatedNumRose;
        private int newUnitNumRose;

        public int getBookReadedNum() {
            return bookReadedNum;
        }

        public void setBookReadedNum(int bookReadedNum) {
            this.bookReadedNum = bookReadedNum;
        }

        public int getBookReadedNumRose() {
            return bookReadedNumRose;
        }

        public void setBookReadedNumRose(int bookReadedNumRose) {
            this.bookReadedNumRose = bookReadedNumRose;
        }

        public int getBookRepeatedNum() {
            return bookRepeatedNum;
        }

        public void setBookRepeatedNum(int bookRepeatedNum) {
            this.bookRepeatedNum = bookRepeatedNum;
        }

        public int getBookRepeatedNumRose() {
            return bookRepeatedNumRose;
        }

        public void setBookRepeatedNumRose(int bookRepeatedNumRose) {
            this.bookRepeatedNumRose = bookRepeatedNumRose;
        }

        /**
         * Named in the isX pattern, so the bean properties exposed through these getters are
         * hasNext and hasPre.
         */
        public boolean isHasNext() {
            return hasNext;
        }

        public void setHasNext(boolean hasNext) {
            this.hasNext = hasNext;
        }

        public boolean isHasPre() {
            return hasPre;
        }

        public void setHasPre(boolean hasPre) {
            this.hasPre = hasPre;
        }

        public int getNewUnitNum() {
            return newUnitNum;
        }

        public void setNewUnitNum(int newUnitNum) {
            this.newUnitNum = newUnitNum;
        }

        public int getNewUnitNumRose() {
            return newUnitNumRose;
        }

        public void setNewUnitNumRose(int newUnitNumRose) {
            this.newUnitNumRose = newUnitNumRose;
        }

        public long getQueryEnd() {
            return queryEnd;
        }

        public void setQueryEnd(long queryEnd) {
            this.queryEnd = queryEnd;
        }

        public long getQueryStart() {
            return queryStart;
        }

        public void setQueryStart(long queryStart) {
            this.queryStart = queryStart;
        }

        public int getWordReadedNum() {
            return wordReadedNum;
        }

        public void setWordReadedNum(int wordReadedNum) {
            this.wordReadedNum = wordReadedNum;
        }

        public int getWordReadedNumRose() {
            return wordReadedNumRose;
        }

        public void setWordReadedNumRose(int wordReadedNumRose) {
            this.wordReadedNumRose = wordReadedNumRose;
        }

        public int getWordRepeatedNum() {
            return wordRepeatedNum;
        }

        public void setWordRepeatedNum(int wordRepeatedNum) {
            this.wordRepeatedNum = wordRepeatedNum;
        }

        public int getWordRepeatedNumRose() {
            return wordRepeatedNumRose;
        }

        public void setWordRepeatedNumRose(int wordRepeatedNumRose) {
            this.wordRepeatedNumRose = wordRepeatedNumRose;
        }
    }
}
