/*
 * Bottom, full-screen share sheet that sends either an image or a web link to one of four
 * platforms through ShareUtils and the UMShareAPI library. The image constructor takes a UMImage;
 * the link constructor takes a UMWeb plus a book whose name and cover fill the header. Each button
 * logs an event, stores its SHARE_MEDIA value in platform and calls onShare, which checks storage
 * permission on API 23 and above, then whether the platform's app is installed, before sharing and
 * closing. Full-screen flags are set before the content is created and again, with immersive
 * system UI flags, in onStart.
 */
package com.kk.kkpicbook.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.CollectBookBean;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.PermissionUtils;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.ShareUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareDialog extends BaseDialog {

    private RelativeLayout   layoutRoot;
    private TextView         wechatView;
    private TextView         friendView;
    private TextView         qqView;
    private TextView         qzoneView;
    private TextView         cancelView;
    private TextView         bookNameView;
    private MultiShapeView   picView;

    private Activity        activity;
    /**
     * Written by the tapped button just before onShare reads it; null until a button is tapped.
     */
    private SHARE_MEDIA     platform;
    /**
     * Each constructor sets only one of imageMedia and webMedia; onShare tries imageMedia first.
     */
    private UMImage         imageMedia;
    private UMWeb           webMedia;
    private UMShareListener shareListener;
    /**
     * Set only by the link constructor; in image mode it is null and the header keeps its layout
     * content.
     */
    private CollectBookBean.DataBean book;

    /**
     * Request code passed with the storage permission request in onShare.
     */
    public static final  int PERMISSION_REQUEST_CODE = 1000;

    @Override
    protected void onStart() {
        // onStart runs on every show, after onCreate on the first, so the full-screen and
        // immersive flags are applied again each time the sheet appears.
        super.onStart();
        // 沉浸式
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = window.getDecorView();
        // 隐藏状态栏和导航栏，布局保持稳定
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * 图片分享使用该方法
     */
    public ShareDialog(@NonNull Activity activity, UMImage imageMedia, UMShareListener shareListener) {
        super(activity, R.style.bottomTransparentFullDialogTheme);
        this.activity = activity;
        this.shareListener = shareListener;
        this.imageMedia = imageMedia;
    }

    /**
     * 链接分享使用该方法
     */
    public ShareDialog(Activity activity, UMWeb webMedia, UMShareListener shareListener, CollectBookBean.DataBean book) {
        super(activity, R.style.bottomTransparentFullDialogTheme);
        this.activity = activity;
        this.shareListener = shareListener;
        this.webMedia = webMedia;
        this.book = book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 沉浸式
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // FLAG_FULLSCREEN is already on the window before super.onCreate and the content view are
        // set up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_collect_book_share);
        Window window = getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // Both dimensions are MATCH_PARENT, so the window covers the screen and the slide-in
        // animation applies to the whole of it.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.anim_bottom_show);

        initViews();

        // 点击外部 dismiss
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        layoutRoot = (RelativeLayout) findViewById(R.id.llRoot);
        wechatView = (TextView) findViewById(R.id.tvWechat);
        friendView = (TextView) findViewById(R.id.tvFriend);
        qqView = (TextView) findViewById(R.id.tvQQ);
        qzoneView = (TextView) findViewById(R.id.tvQzone);
        cancelView = (TextView) findViewById(R.id.tvCancel);
        bookNameView = (TextView) findViewById(R.id.tv_book_name);
        picView = (MultiShapeView) findViewById(R.id.img_pic);
        // Header text and cover are filled only in link mode, each only when its value is
        // non-empty; e.g. a book with an empty image URL keeps the layout's default picture.
        if (book != null) {
            if (!TextUtils.isEmpty(book.getName())) {
                bookNameView.setText(activity.getString(R.string.book_collect_share_dialog_title, book.getName()));
            }
            if (!TextUtils.isEmpty(book.getImageUrl())) {
                ImageLoader.load(activity, picView, book.getImageUrl());
            }
        }

        // The four button listeners differ only in the event name and the SHARE_MEDIA value they
        // set before calling onShare.
        wechatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_wechatMessage");
                platform = SHARE_MEDIA.WEIXIN;
                onShare();
            }
        });
        friendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_wechatMoments");
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                onShare();
            }
        });
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_QQMessage");
                platform = SHARE_MEDIA.QQ;
                onShare();
            }
        });
        qzoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(activity, "share_Qzone");
                platform = SHARE_MEDIA.QZONE;
                onShare();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * On API 23 and above, missing storage permission only triggers the request and nothing is
     * shared. The user must tap again after granting. If the target app is not installed, a toast
     * is shown and the dialog stays open.
     */
    private void onShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions must be granted; if either is missing, both are requested
            // together with PERMISSION_REQUEST_CODE.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

            } else {
                // The install check uses the platform just chosen. When it passes, the sheet
                // closes after the share call, even if both media fields are null and nothing was
                // sent.
                if (UMShareAPI.get(activity).isInstall(activity, platform)) {
                    if (imageMedia != null) {
                        // The text argument is an empty string and shareListener is passed on as
                        // given.
                        ShareUtils.shareImageWithText(activity, "", imageMedia, platform, shareListener);
                    } else if (webMedia != null) {
                        ShareUtils.shareWebWithText(activity, "", webMedia, platform, shareListener);
                    }
                    dismiss();
                } else {
                    ToastUtils.showToast(R.string.share_no_app);
                }
            }
        } else {
            // Below API 23 storage is granted at install, so the flow goes straight to the install
            // check.
            if (UMShareAPI.get(activity).isInstall(activity, platform)) {
                // Same share-and-close sequence as the API 23+ branch once permission is granted.
                if (imageMedia != null) {
                    ShareUtils.shareImageWithText(activity, "", imageMedia, platform, shareListener);
                } else if (webMedia != null) {
                    ShareUtils.shareWebWithText(activity, "", webMedia, platform, shareListener);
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
