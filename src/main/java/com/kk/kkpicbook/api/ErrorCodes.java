/*
 * Collects the server's error codes as strings, which are compared with BaseBean.getCode() using
 * equals. Some are eight-digit and zero-padded while others are short, so a code must match
 * exactly, leading zeros included.
 */
package com.kk.kkpicbook.api;

/**
 * The values are text, not numbers, so 00000017 and 17 count as different codes.
 */
public class ErrorCodes {

    /**
     * 令牌为空或者失效
     */
    public static final String CODE_TOKEN_INVALID = "00000017";

    /**
     * 用户被强制离线
     */
    public static final String CODE_FORCE_LOGOUT = "00000008";

    /***
     * 权限不足
     */
    public static final String CODE_22 = "00000022";

    /***
     * 权限不足
     */
    public static final String CODE_23 = "00000023";

    /***
     * 未绑定手机号
     */
    public static final String CODE_440 = "440";

    /***
     * accessToken过期
     */
    public static final String CODE_442 = "442";

    /**
     * 验证码错误，或者登陆手机与接收验证码的不一致
     */
    public static final String CODE_441 = "441";

    /**
     * 该账号所在家庭数量超过限制
     */
    public static final String CODE_444 = "444";

    /***
     * 该账号没有购买产品
     */
    public static final String CODE_01220014 = "01220014";

    /**
     * token过期
     */
    public static final String CODE_00000011 = "00000011";

}
