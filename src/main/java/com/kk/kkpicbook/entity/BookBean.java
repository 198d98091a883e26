/*
 * One book record with id, name, cover URL, the listened and repeated flags and a score; it does
 * not extend BaseBean, so it is an element inside a reply, not a reply itself.
 */
package com.kk.kkpicbook.entity;

public class BookBean {

    private int bookId;
    private String name;
    private String imageUrl;
    private boolean locked;
    private boolean listened;
    private boolean repeated;
    private int score;

    public int getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * setLocked is the only setter, so locked is the one field that can change after parsing; the
     * rest stay as received.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isListened() {
        return listened;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public int getScore() {
        return score;
    }
}
