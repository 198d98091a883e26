/*
 * Describes one of the user's works: a history id, the repeat's image and audio addresses and its
 * score, the source book's id, image and name, the repeat time as a long, a share reward and the
 * unit name. It is a plain mutable record with no validation, and MyWorkListBean holds a list of
 * these in its data field.
 */
package com.kk.kkpicbook.entity;

public class WorkBean {

    private int histId;
    private String repeatImageUrl;
    private String repeatAudioUrl;
    /**
     * An int with no range check, so any score, including a negative one, is kept as set.
     */
    private int repeatScore;
    private int bookId;
    private String bookImageUrl;
    private String bookName;
    /**
     * A long whose unit and epoch are not fixed in this class, so converting it to a readable date
     * is up to the caller.
     */
    private long repeatDateTime;
    /**
     * A plain int; a new instance reports 0.
     */
    private int shareReward;
    private String unitName;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getBookImageUrl() {
        return bookImageUrl;
    }

    public void setBookImageUrl(String bookImageUrl) {
        this.bookImageUrl = bookImageUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getHistId() {
        return histId;
    }

    public void setHistId(int histId) {
        this.histId = histId;
    }

    public String getRepeatAudioUrl() {
        return repeatAudioUrl;
    }

    public void setRepeatAudioUrl(String repeatAudioUrl) {
        this.repeatAudioUrl = repeatAudioUrl;
    }

    public String getRepeatImageUrl() {
        return repeatImageUrl;
    }

    public void setRepeatImageUrl(String repeatImageUrl) {
        this.repeatImageUrl = repeatImageUrl;
    }

    public int getRepeatScore() {
        return repeatScore;
    }

    public void setRepeatScore(int repeatScore) {
        this.repeatScore = repeatScore;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public long getRepeatDateTime() {
        return repeatDateTime;
    }

    public void setRepeatDateTime(long repeatDateTime) {
        this.repeatDateTime = repeatDateTime;
    }

    public int getShareReward() {
        return shareReward;
    }

    public void setShareReward(int shareReward) {
        this.shareReward = shareReward;
    }
}
