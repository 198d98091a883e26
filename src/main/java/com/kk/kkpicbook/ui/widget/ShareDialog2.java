/*
 * Presents a bottom sheet with four share targets plus a cancel action. Each target's click
 * records a statistics event, stores its SHARE_MEDIA in a shared field and then calls onShare(),
 * which reads that field. On Android 6.0 and later, onShare() first requires both storage
 * permissions; if either is missing it requests them and returns without sharing. Once permissions
 * are in place, it shares only when the target app is reported as installed, then closes the
 * sheet. If the app is missing, a toast appears and the sheet stays open.
 */
package com.kk.kkpicbook.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.PermissionUtils;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.util.ShareUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Bottom sheet with four share targets. It shares either an image or a web link, depending on
 * which constructor was used, and onShare() checks shareImage first.
 */
public class ShareDialog2 extends BaseDialog {

    private LinearLayout rootLayout;
    private TextView wechatText;
    private TextView friendText;
    private TextView qqText;
    private TextView qzoneText;
    private TextView cancelText;

    private Activity activity;
    /**
     * Written by each target's click handler immediately before onShare() reads it, so it always
     * holds the most recently tapped target.
     */
    private SHARE_MEDIA shareMedia;
    private UMShareListener shareListener;
    /**
     * Only one of shareImage and shareWeb is set, depending on which constructor ran; the other
     * stays null.
     */
    private UMImage shareImage;
    private UMWeb shareWeb;

    public ShareDialog2(@NonNull Activity activity, UMImage shareImage, UMShareListener shareListener) {
        super(activity, R.style.bottomDialogTheme);
        this.activity = activity;
        this.shareListener = shareListener;
        this.shareImage = shareImage;
    }

    public ShareDialog2(Activity activity, UMWeb shareWeb, UMShareListener shareListener) {
        super(activity, R.style.bottomDialogTheme);
        this.activity = activity;
        this.shareListener = shareListener;
        this.shareWeb = shareWeb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity, full width and content height make the window sit as a sheet along the
        // bottom edge, and the animation style is applied when it shows and hides.
        window.setGravity(Gravity.BOTTOM);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        window.setWindowAnimations(R.style.anim_bottom_show);

        initViews();
        // Lets a tap outside the sheet cancel it, in addition to the cancel text.
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.llRoot);
        wechatText = (TextView) findViewById(R.id.tvWechat);
        friendText = (TextView) findViewById(R.id.tvFriend);
        qqText = (TextView) findViewById(R.id.tvQQ);
        qzoneText = (TextView) findViewById(R.id.tvQzone);
        cancelText = (TextView) findViewById(R.id.tvCancel);
        wechatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each target sends its own event name, so statistics can tell which button was
                // pressed even when the share does not go through.
                MtaStats.trackEvent(activity, "share_wechatMessage");
                shareMedia = SHARE_MEDIA.WEIXIN;
                onShare();
            }
        });
        friendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_wechatMoments");
                shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                onShare();
            }
        });
        qqText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_QQMessage");
                shareMedia = SHARE_MEDIA.QQ;
                onShare();
            }
        });
        qzoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_Qzone");
                shareMedia = SHARE_MEDIA.QZONE;
                onShare();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void onShare() {
        // Storage permissions are checked at runtime only from Android 6.0 (API 23). Older
        // versions grant them at install time, so the else branch goes straight to the install
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is made against the hosting activity using ShareDialog's request
                // code. This method returns without sharing and does not resume afterwards, so the
                // user has to tap the target again once permission is granted.
                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ShareDialog.PERMISSION_REQUEST_CODE);
                return;
            }
            // UMShareAPI reports whether the client app for shareMedia is installed; sharing is
            // attempted only when it is.
            if (UMShareAPI.get(activity).isInstall(activity, shareMedia)) {
                if (shareImage != null) {
                    // The accompanying text is passed as an empty string, so only the image or web
                    // payload carries content.
                    ShareUtils.shareImageWithText(activity, "", shareImage, shareMedia, shareListener);
                } else if (shareWeb != null) {
                    ShareUtils.shareWebWithText(activity,"",shareWeb,shareMedia,shareListener);
                }
                // The sheet closes after handing off the share, even when neither shareImage nor
                // shareWeb is set.
                dismiss();
            } else {
                // The sheet stays open here, so the user can pick another target.
                ToastUtils.showToast(R.string.share_no_app);
            }
        } else {
            // Same install check, payload selection and dismiss as the branch above, without the
            // permission step.
            if (UMShareAPI.get(activity).isInstall(activity, shareMedia)) {
                if (shareImage != null) {
                    ShareUtils.shareImageWithText(activity, "", shareImage, shareMedia, shareListener);
                } else if (shareWeb != null) {
                    ShareUtils.shareWebWithText(activity,"",shareWeb,shareMedia,shareListener);
                }
                dismiss();
            } else {
                ToastUtils.showToast(R.string.share_no_app);
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
