/*
 * Holds the success flag, code and error message shared by all replies. Most subclasses add only a
 * data field on top of these.
 */
package com.kk.kkpicbook.entity;

/**
 * Common reply envelope. Every response bean extends it.
 */
public class BaseBean {

    private boolean success;
    private String code;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
