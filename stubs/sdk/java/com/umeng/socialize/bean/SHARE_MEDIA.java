// Stand-in for the Umeng share SDK's SHARE_MEDIA enum (not obtainable here), with the platforms
// the app offers.
package com.umeng.socialize.bean;

/**
 * Umeng lists many more platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
