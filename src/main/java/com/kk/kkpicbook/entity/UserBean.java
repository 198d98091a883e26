/*
 * A user's profile and counters: id, nickname, portrait, age, gender, birthday, gold amount with
 * its increase and decrease totals, medal count, registDays, repeated book count and a reward
 * flag. Setters exist only for nickname, portrait, gender and birthday, so only these can change
 * after parsing; all counters are read-only.
 */
package com.kk.kkpicbook.entity;

import java.io.Serializable;

/**
 * Serializable, because SettingsStore stores it with Java serialization.
 * gender: 0 female, 1 male, anything else unset. birthday: yyyyMMdd.
 */
public class UserBean implements Serializable {

    /**
     * No serialVersionUID is declared, so the serialized form is tied to the class shape; adding,
     * removing or retyping a field can make previously stored copies fail to load.
     */
    private long userId;
    private String nickname;
    private String portrait;
    private int age;
    private int gender;
    /**
     * Stored as an int, so yyyyMMdd values sort in date order; nothing here validates the digits.
     */
    private int birthday;
    private int goldAmount;
    private int goldIncreaseTotal;
    private int goldDecreaseTotal;
    private int medalAcquiredNum;
    private int registDays;
    private int bookRepeatedNumber;
    private boolean canReward;

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public int getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getBirthday() {
        return birthday;
    }

    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    public int getGoldAmount() {
        return goldAmount;
    }

    public int getGoldIncreaseTotal() {
        return goldIncreaseTotal;
    }

    public int getGoldDecreaseTotal() {
        return goldDecreaseTotal;
    }

    public int getMedalAcquiredNum() {
        return medalAcquiredNum;
    }

    public int getRegistDays() {
        return registDays;
    }

    public int getBookRepeatedNumber() {
        return bookRepeatedNumber;
    }

    public boolean isCanReward() {
        return canReward;
    }
}
