/*
 * Describes one unit entry: its id, name, image address, gold amount, order number, book totals
 * and a locked flag, all reached through plain accessors. It implements Serializable, and every
 * field is a primitive or a String, so a whole instance can be written with Java serialization.
 */
package com.kk.kkpicbook.entity;

import java.io.Serializable;

public class UnitBean implements Serializable {

    private int unitId;
    private String unitName;
    private String unitImageUrl;
    private int goldAmount;
    private int orderNumber;
    /**
     * bookAmount, bookReadAmount and bookRepeatedAmount are stored independently; nothing here
     * keeps the read or repeated counts at or below bookAmount.
     */
    private int bookAmount;
    private int bookReadAmount;
    private int bookRepeatedAmount;
    /**
     * Starts as true, so a unit built without a call to setLocked(false) reports isLocked() as
     * true.
     */
    private boolean locked = true;

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitImageUrl() {
        return unitImageUrl;
    }

    public void setUnitImageUrl(String unitImageUrl) {
        this.unitImageUrl = unitImageUrl;
    }

    public int getGoldAmount() {
        return goldAmount;
    }

    public void setGoldAmount(int goldAmount) {
        this.goldAmount = goldAmount;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getBookAmount() {
        return bookAmount;
    }

    public void setBookAmount(int bookAmount) {
        this.bookAmount = bookAmount;
    }

    public int getBookReadAmount() {
        return bookReadAmount;
    }

    public void setBookReadAmount(int bookReadAmount) {
        this.bookReadAmount = bookReadAmount;
    }

    public int getBookRepeatedAmount() {
        return bookRepeatedAmount;
    }

    public void setBookRepeatedAmount(int bookRepeatedAmount) {
        this.bookRepeatedAmount = bookRepeatedAmount;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
