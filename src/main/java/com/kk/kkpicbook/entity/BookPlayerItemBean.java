/*
 * Describes one playable book entry: its id, image, name, an audio length kept as a string, the
 * condition unit tied to unlocking it, a gold number, and flags for unlocked and playing state.
 * All members are plain accessors, only fullAudioUrl has a non-null starting value, and toString
 * prints a subset of the fields.
 */
package com.kk.kkpicbook.entity;

public class BookPlayerItemBean {
    private int bookId;
    private String imageUrl;
    private String bookName;
    private String audioLength;
    // 解锁条件
    private int conditionUnitId;
    private String conditionUnitName;
    /**
     * Starts with a fixed non-null audio address, so getFullAudioUrl returns that string until
     * setFullAudioUrl overwrites it, even when nothing else has been set.
     */
    private String fullAudioUrl = "http://img.picbook.example/fm/Jack%20Be%20Nimble.mp3";

    public String getFullAudioUrl() {
        return fullAudioUrl;
    }

    public void setFullAudioUrl(String fullAudioUrl) {
        this.fullAudioUrl = fullAudioUrl;
    }

    /**
     * Defaults to false, so a new item reports isUnlocked() as false until setUnlocked(true) is
     * called.
     */
    private boolean unlocked;
    // 是否在播放
    private boolean isPlaying;

    /**
     * The pair follows the boolean isX/setX pattern, so the bean property exposed through these
     * methods is named playing, while the field itself is named isPlaying.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(String audioLength) {
        this.audioLength = audioLength;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A plain int with no range check; a new instance reports 0.
     */
    private int unlockGoldNum;

    public int getUnlockGoldNum() {
        return unlockGoldNum;
    }

    public void setUnlockGoldNum(int unlockGoldNum) {
        this.unlockGoldNum = unlockGoldNum;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * Prints eight of the fields; fullAudioUrl and unlockGoldNum do not appear in this string.
     */
    @Override
    public String toString() {
        return "BookPlayerItemBean{" +
                "audioLength=" + audioLength +
                ", bookId=" + bookId +
                ", bookName='" + bookName + '\'' +
                ", conditionUnitId=" + conditionUnitId +
                ", conditionUnitName='" + conditionUnitName + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", unlocked=" + unlocked +
                ", isPlaying=" + isPlaying +
                '}';
    }
}
