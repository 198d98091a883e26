/*
 * One medal: id, name, list and detail icon URLs, status, condition unit id and name, unlock date
 * and unlock rate. Unlike most beans it has setters for almost every field, so a medal can be
 * built or adjusted on the client as well as read from a reply; iconUrl is the exception and is
 * only read.
 */
package com.kk.kkpicbook.entity;

/**
 * status: 2 unlocked, 3 senior, anything else locked.
 * viewType is set by the list only and is not part of the reply.
 */
public class MedalBean {

    private int medalId;
    private String name;
    private String iconUrl;
    private int status;
    private int conditionUnitId;
    private String conditionUnitName;
    private String detailIconUrl;
    /**
     * unlockDate is kept as the raw string from the reply; nothing here parses it or checks its
     * format.
     */
    private String unlockDate;
    /**
     * unlockRate is a float with no range check here, so its scale is whatever the sender uses.
     */
    private float unlockRate;
    private int viewType;

    public int getMedalId() {
        return medalId;
    }

    public void setMedalId(int medalId) {
        this.medalId = medalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
