/*
 * One page's file base name, English and Chinese text, and a client-side score. It is Serializable
 * so it can travel inside BookDetailBean.
 */
package com.kk.kkpicbook.entity;

import java.io.Serializable;

/**
 * One page of a book. fileName is the base name of its image and audio in the zips.
 * score is set by the client, 0 means not passed yet.
 */
public class MaterialListBean implements Serializable {

    private String fileName;
    private String messageEn;
    private String messageCh;
    private int score;

    public String getFileName() {
        return fileName;
    }

    public String getMessageEn() {
        return messageEn;
    }

    public String getMessageCh() {
        return messageCh;
    }

    public int getScore() {
        return score;
    }

    /**
     * setScore is the only setter; writing 0 puts a page back to not passed under the convention
     * above.
     */
    public void setScore(int score) {
        this.score = score;
    }
}
