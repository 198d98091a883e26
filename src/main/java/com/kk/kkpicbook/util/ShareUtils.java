/*
 * Static helpers that send text, a web link or an image to one social platform through the share
 * library. Each builds a fresh ShareAction on the given activity, attaches the content, platform
 * and listener, and calls share at once. The outcome is reported only to the listener.
 */
package com.kk.kkpicbook.util;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareUtils {
    /**
     * Sends the text together with the web link.
     */
    public static void shareWebWithText(Activity activity, String text, UMWeb umMediaObject,
                                        SHARE_MEDIA shareMedia, UMShareListener shareListener) {
        new ShareAction(activity).withText(text)
                .withMedia(umMediaObject)
                .setPlatform(shareMedia)//传入平台
                .setCallback(shareListener)//回调监听器
                .share();
    }

    public static void shareWeb(Activity activity, UMWeb umMediaObject,
                                SHARE_MEDIA shareMedia, UMShareListener shareListener) {
        new ShareAction(activity).withMedia(umMediaObject)
                .setPlatform(shareMedia)//传入平台
                .setCallback(shareListener)//回调监听器
                .share();
    }

    /**
     * Same pattern as above, with an image in place of the link.
     */
    public static void shareImageWithText(Activity activity, String text, UMImage image,
                                          SHARE_MEDIA shareMedia, UMShareListener shareListener) {
        new ShareAction(activity).withText(text)
                .withMedia(image)
                .setPlatform(shareMedia)//传入平台
                .setCallback(shareListener)//回调监听器
                .share();
    }

    /**
     * Sends text only, with no media attached.
     */
    public static void shareText(Activity activity, String text, SHARE_MEDIA shareMedia, UMShareListener shareListener) {
        new ShareAction(activity).withText(text)
                .setPlatform(shareMedia)//传入平台
                .setCallback(shareListener)//回调监听器
                .share();
    }
}
