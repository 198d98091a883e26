/*
 * Holds one page record as plain mutable fields: an order number, a file name, an int time limit
 * and two message strings. Each field is read and written through a matching getter and setter
 * with no checks, so any value, including null or a negative number, is kept as given.
 */
package com.kk.kkpicbook.entity;

public class BookPageBean {
    /**
     * orderNumber is only stored here; nothing in this class sorts pages by it, so any ordering is
     * up to the caller.
     */
    private int orderNumber;
    private String fileName;
    private int timeLimit;
    private String messageCh;
    private String messageEn;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMessageCh() {
        return messageCh;
    }

    public void setMessageCh(String messageCh) {
        this.messageCh = messageCh;
    }

    public String getMessageEn() {
        return messageEn;
    }

    public void setMessageEn(String messageEn) {
        this.messageEn = messageEn;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

}
