/*
 * Shows the signed-in user's reading report for one week or month, fetched from the server and
 * bound into a screen of counts with change indicators. Two fields drive each request: period and
 * pageOffset. The period tabs and the previous/next arrows change them, then call loadReport,
 * which fetches the data and passes it through bindReport into the views. bindReport also fills a
 * second share layout with a text copy of some counts. The share button captures that layout as a
 * bitmap and hands it to a share dialog. A successful share toasts and then reports the event to
 * the server through reportShare.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.ReportInfoBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.widget.LoadingDialog;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReadReportActivity extends BaseActivity {

    private ImageView nextView;
    private ImageView preView;
    /**
     * Which report page to show, counted back from the current period: 0 is the current week or
     * month and -2 is two periods back. loadReport clamps positive values to 0, so the value never
     * goes above 0.
     */
    private int pageOffset = 0;

    /**
     * Sent unchanged as the period argument of getReport. The listeners here only ever set "week"
     * or "month".
     */
    private String period = "week";
    private TextView weekView;
    private TextView monthView;
    private TextView yearView;
    private MultiShapeView portraitView;
    private TextView dateView;
    private TextView nameView;
    private TextView shareButton;
    private TitleBar titleBar;

    //read book
    private TextView readBookView;
    private ImageView readBookRoseIcon;
    private TextView readBookRoseText;

    //repeat book
    private TextView repeatBookView;
    private ImageView repeatBookRoseIcon;
    private TextView repeatBookRoseText;

    //unit
    private TextView unitNumView;
    private ImageView unitNumRoseIcon;
    private TextView unitNumRoseText;

    //read word
    private TextView readWordView;
    private ImageView readWordRoseIcon;
    private TextView readWordRoseText;

    //repeat word
    private TextView repeatWordView;
    private ImageView repeatWordRoseIcon;
    private TextView repeatWordRoseText;

    /**
     * The share-card views live inside shareRootLayout. They are drawn into the shared bitmap, so
     * whatever they hold at share time is what gets sent.
     */
    private TextView shareTitleView;
    private TextView shareDayView;

    private TextView shareBookView;
    private TextView shareReadView;
    private TextView shareRepeatView;

    private ConstraintLayout shareRootLayout;

    private MultiShapeView sharePortraitView;

    private LoadingDialog loadingDialog;

    /**
     * Holds the last bitmap snapshot passed to the share dialog.
     */
    private UMImage shareImage;
    private SHARE_MEDIA sharePlatform;

    private LoadingStateLayout stateLayout;

    /**
     * Share result feedback; like SendBookActivity, a successful share is reported to the server.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastUtils.showToast(R.string.share_success);
            // The server is told about the share only after the share SDK reports success. Cancel
            // and error never reach reportShare.
            reportShare();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // The toast shows the throwable's toString, which includes its class name and message.
            ToastUtils.showToast(throwable.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastUtils.showToast(R.string.share_cancle);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_report);
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.me_read_report);
        // An ARGB value with a very low alpha, so the title bar gets only a faint white tint over
        // the content behind it.
        titleBar.setBackgroundColor(0x0FFFFFFF);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MtaStats.trackEvent(getActivityContext(), "readingReport_back1");
                finish();
            }
        });
        statusBar.titleBar(titleBar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        loadingDialog = new LoadingDialog(this, getString(R.string.net_loading));
        // The order matters: initListeners attaches to views that initViews looks up. loadReport
        // runs last because its callback writes into those views.
        initViews();
        initListeners();
        loadReport();

    }

    private void initViews() {

        portraitView = (MultiShapeView) findViewById(R.id.msvPortrait);
        nameView = (TextView) findViewById(R.id.tvName);
        shareButton = (TextView) findViewById(R.id.tvShare);
        yearView = (TextView) findViewById(R.id.tvYear);
        weekView = (TextView) findViewById(R.id.tvWeek);
        monthView = (TextView) findViewById(R.id.tvMonth);
        preView = (ImageView) findViewById(R.id.ivPre);
        nextView = (ImageView) findViewById(R.id.ivNext);
        dateView = (TextView) findViewById(R.id.tvDate);
        nameView.setText(SettingsStore.getInstance().getUser().getNickname());

        // Marks the week tab as selected to match the default period of "week".
        weekView.setSelected(true);
        monthView.setSelected(false);

        readBookView = (TextView) findViewById(R.id.tvReadBook);
        readBookRoseIcon = (ImageView) findViewById(R.id.ivReadBookRose);
        readBookRoseText = (TextView) findViewById(R.id.tvReadBookRose);

        repeatBookView = (TextView) findViewById(R.id.tvRepeatBook);
        repeatBookRoseIcon = (ImageView) findViewById(R.id.ivRepeatBookRose);
        repeatBookRoseText = (TextView) findViewById(R.id.tvRepeatBookRose);

        unitNumView = (TextView) findViewById(R.id.tvUnitNum);
        unitNumRoseIcon = (ImageView) findViewById(R.id.ivUnitNumRose);
        unitNumRoseText = (TextView) findViewById(R.id.tvUnitNumRose);

        readWordView = (TextView) findViewById(R.id.tvReadWord);
        readWordRoseIcon = (ImageView) findViewById(R.id.ivReadWordRose);
        readWordRoseText = (TextView) findViewById(R.id.tvReadWordRose);

        repeatWordView = (TextView) findViewById(R.id.tvRepeatWord);
        repeatWordRoseIcon = (ImageView) findViewById(R.id.ivRepeatWordRose);
        repeatWordRoseText = (TextView) findViewById(R.id.tvRepeatWordRose);


        shareTitleView = (TextView) findViewById(R.id.tvShareTitle);
        shareDayView = (TextView) findViewById(R.id.tvShareDay);

        shareBookView = (TextView) findViewById(R.id.tvShareBook);
        shareReadView = (TextView) findViewById(R.id.tvShareRead);
        shareRepeatView = (TextView) findViewById(R.id.tvShareRepeat);

        shareRootLayout = (ConstraintLayout) findViewById(R.id.clShareRoot);

        sharePortraitView = (MultiShapeView) findViewById(R.id.msvSharePortrait);

        stateLayout = (LoadingStateLayout) findViewById(R.id.lslState);


        // The portrait is loaded twice, once into the header and once into the share card. Both
        // use the same URL sized through getSizedImageUrl with 100, and both fall back to the
        // default portrait drawable.
        ImageLoader.loadRgb565(this, portraitView, KeyboardUtils.getSizedImageUrl(
                SettingsStore.getInstance().getUser().getPortrait(), 100), R.drawable.main_home_portrait_default);
        portraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);

        ImageLoader.loadWithPlaceholder(this, sharePortraitView, KeyboardUtils.getSizedImageUrl(
                SettingsStore.getInstance().getUser().getPortrait(), 100), R.drawable.main_home_portrait_default);
        sharePortraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);

        // These share-card lines depend only on the user, not on the report, so they are set once
        // here rather than in bindReport.
        shareTitleView.setText(getString(R.string.report_share_title, SettingsStore.getInstance().getUser().getNickname()));
        shareDayView.setText(getString(R.string.report_share_day, SettingsStore.getInstance().getUser().getRegistDays()));
    }

    private void initListeners() {
        // Switching tabs does not reset pageOffset. If the user is two weeks back (-2) and taps
        // month, the request asks for two months back.
        weekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "readingReport_weeklyReport");
                period = "week";
                weekView.setSelected(true);
                monthView.setSelected(false);
                loadReport();
            }
        });

        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "readingReport_monthlyReport");
                period = "month";
                weekView.setSelected(false);
                monthView.setSelected(true);
                loadReport();
            }
        });

        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "readingReport_last");
                // Only decrements. bindReport hides and disables this arrow when the server
                // reports there is no earlier page.
                pageOffset--;
                loadReport();
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "readingReport_next");
                // Can briefly make pageOffset 1 at the current period, but loadReport clamps it
                // back to 0 before the request.
                pageOffset++;
                loadReport();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "readingReport_share");
                showShareDialog();
            }
        });

    }

    /**
     * Records a "REPORT_SHARE" event for the current user id. Both callbacks are empty, so the
     * outcome is neither shown nor retried.
     */
    private void reportShare() {
        RetrofitClient.getInstance().createService(ApiService.class).share("REPORT_SHARE",
                SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<BaseBean>applySchedulers())
                .compose(this.<BaseBean>bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {

                    }

                    @Override
                    protected void onFailure(String code, String msg) {

                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any soft keyboard each time the screen resumes, using the title bar's window
        // token.
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }

    private void showShareDialog() {
        try {
            // Drawing cache must be enabled before getDrawingCache returns a bitmap of the layout
            // as last drawn, so the image shows whatever report bindReport last wrote. Any
            // exception here is printed and no dialog opens.
            shareRootLayout.setDrawingCacheEnabled(true);
            Bitmap bitmap = shareRootLayout.getDrawingCache();
            shareImage = new UMImage(this, bitmap);

            new ShareDialog2(this, shareImage, shareListener).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadReport() {
        // Keeps the offset from pointing into the future. For example, tapping next at offset 0
        // gives 1, which is reset to 0 so the current period is requested again.
        if (pageOffset > 0) {
            pageOffset = 0;
        }

        RetrofitClient.getInstance().createService(ApiService.class).getReport(
                pageOffset, period, SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<ReportInfoBean>applySchedulers())
                .compose(this.<ReportInfoBean>bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((ReportInfoBean) bean);
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        // A failure replaces the content with an error state. Its retry listener
                        // calls loadReport again with the same period and pageOffset.
                        stateLayout.showState(R.drawable.net_error_icon, R.string.net_connect_error, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadReport();
                            }
                        });
                    }

                    protected void handleBean(ReportInfoBean bean) {
                        // The content is shown before binding, so a response with no data shows
                        // the content with the values left from the previous load.
                        stateLayout.showContent();
                        bindReport(bean);
                    }
                });
    }


    private void bindReport(ReportInfoBean bean) {
        // A null bean or null data returns without touching the views, leaving the last bound
        // values on screen.
        if (bean == null || bean.getData() == null) {
            return;
        }

        ReportInfoBean.DataBean res = bean.getData();

        // The year comes from the end of the query range. DateFormat.format receives the long
        // boxed as a Long and treats it as epoch milliseconds in the default time zone, so a week
        // from December 29 to January 4 shows the new year.
        yearView.setText(formatYear(res.getQueryEnd()));
        dateView.setText(formatMonthDay(res.getQueryStart()) + " － " + formatMonthDay(res.getQueryEnd()));
        // INVISIBLE keeps the arrow's layout space, and disabling it stops taps from changing
        // pageOffset when no page exists in that direction.
        nextView.setVisibility(res.isHasNext() ? View.VISIBLE : View.INVISIBLE);
        nextView.setEnabled(res.isHasNext());
        preView.setVisibility(res.isHasPre() ? View.VISIBLE : View.INVISIBLE);
        preView.setEnabled(res.isHasPre());

        // The total is written as plain text. The share card gets a formatted copy of the same
        // number.
        readBookView.setText(String.valueOf(res.getBookReadedNum()));

        shareBookView.setText(getString(R.string.report_share_book, res.getBookReadedNum()));
        // The change sign picks the display. Positive shows the increase icon and red text.
        // Negative shows the decrease icon and blue text with the sign removed, so -3 shows "3".
        // Zero hides both views but keeps their space.
        if (res.getBookReadedNumRose() > 0) {
            readBookRoseIcon.setVisibility(View.VISIBLE);
            readBookRoseIcon.setImageResource(R.drawable.me_report_icon_increase);
            readBookRoseText.setVisibility(View.VISIBLE);
            readBookRoseText.setTextColor(0xFFFF5454);
            readBookRoseText.setText(String.valueOf(res.getBookReadedNumRose()));
        } else if (res.getBookReadedNumRose() < 0) {
            readBookRoseIcon.setVisibility(View.VISIBLE);
            readBookRoseIcon.setImageResource(R.drawable.me_report_icon_decrease);
            readBookRoseText.setVisibility(View.VISIBLE);
            readBookRoseText.setText(String.valueOf(-res.getBookReadedNumRose()));
            readBookRoseText.setTextColor(0xFF4CB4ED);
        } else {
            readBookRoseIcon.setVisibility(View.INVISIBLE);
            readBookRoseText.setVisibility(View.INVISIBLE);
        }

        // Same sign rules as the read-book change. This count has no line on the share card.
        repeatBookView.setText(String.valueOf(res.getBookRepeatedNum()));
        if (res.getBookRepeatedNumRose() > 0) {
            repeatBookRoseIcon.setVisibility(View.VISIBLE);
            repeatBookRoseIcon.setImageResource(R.drawable.me_report_icon_increase);
            repeatBookRoseText.setVisibility(View.VISIBLE);
            repeatBookRoseText.setTextColor(0xFFFF5454);
            repeatBookRoseText.setText(String.valueOf(res.getBookRepeatedNumRose()));
        } else if (res.getBookRepeatedNumRose() < 0) {
            repeatBookRoseIcon.setVisibility(View.VISIBLE);
            repeatBookRoseIcon.setImageResource(R.drawable.me_report_icon_decrease);
            repeatBookRoseText.setVisibility(View.VISIBLE);
            repeatBookRoseText.setTextColor(0xFF4CB4ED);
            repeatBookRoseText.setText(String.valueOf(-res.getBookRepeatedNumRose()));
        } else {
            repeatBookRoseIcon.setVisibility(View.INVISIBLE);
            repeatBookRoseText.setVisibility(View.INVISIBLE);
        }

        // Same sign rules. The unit count also has no share-card line.
        unitNumView.setText(String.valueOf(res.getNewUnitNum()));
        if (res.getNewUnitNumRose() > 0) {
            unitNumRoseIcon.setVisibility(View.VISIBLE);
            unitNumRoseIcon.setImageResource(R.drawable.me_report_icon_increase);
            unitNumRoseText.setVisibility(View.VISIBLE);
            unitNumRoseText.setTextColor(0xFFFF5454);
            unitNumRoseText.setText(String.valueOf(res.getNewUnitNumRose()));
        } else if (res.getNewUnitNumRose() < 0) {
            unitNumRoseIcon.setVisibility(View.VISIBLE);
            unitNumRoseIcon.setImageResource(R.drawable.me_report_icon_decrease);
            unitNumRoseText.setVisibility(View.VISIBLE);
            unitNumRoseText.setTextColor(0xFF4CB4ED);
            unitNumRoseText.setText(String.valueOf(-res.getNewUnitNumRose()));
        } else {
            unitNumRoseIcon.setVisibility(View.INVISIBLE);
            unitNumRoseText.setVisibility(View.INVISIBLE);
        }

        // Same sign rules. The read-word total is also copied to the share card.
        readWordView.setText(String.valueOf(res.getWordReadedNum()));
        shareReadView.setText(getString(R.string.report_share_read, res.getWordReadedNum()));
        if (res.getWordReadedNumRose() > 0) {
            readWordRoseIcon.setVisibility(View.VISIBLE);
            readWordRoseIcon.setImageResource(R.drawable.me_report_icon_increase);
            readWordRoseText.setVisibility(View.VISIBLE);
            readWordRoseText.setTextColor(0xFFFF5454);
            readWordRoseText.setText(String.valueOf(res.getWordReadedNumRose()));
        } else if (res.getWordReadedNumRose() < 0) {
            readWordRoseIcon.setVisibility(View.VISIBLE);
            readWordRoseIcon.setImageResource(R.drawable.me_report_icon_decrease);
            readWordRoseText.setVisibility(View.VISIBLE);
            readWordRoseText.setTextColor(0xFF4CB4ED);
            readWordRoseText.setText(String.valueOf(-res.getWordReadedNumRose()));
        } else {
            readWordRoseIcon.setVisibility(View.INVISIBLE);
            readWordRoseText.setVisibility(View.INVISIBLE);
        }

        // Same sign rules. The repeat-word total is also copied to the share card, making it the
        // third and last share line besides the book count and the read-word count.
        repeatWordView.setText(String.valueOf(res.getWordRepeatedNum()));

        shareRepeatView.setText(getString(R.string.report_share_repeat, res.getWordRepeatedNum()));
        if (res.getWordRepeatedNumRose() > 0) {
            repeatWordRoseIcon.setVisibility(View.VISIBLE);
            repeatWordRoseIcon.setImageResource(R.drawable.me_report_icon_increase);
            repeatWordRoseText.setVisibility(View.VISIBLE);
            repeatWordRoseText.setTextColor(0xFFFF5454);
            repeatWordRoseText.setText(String.valueOf(res.getWordRepeatedNumRose()));
        } else if (res.getWordRepeatedNumRose() < 0) {
            repeatWordRoseIcon.setVisibility(View.VISIBLE);
            repeatWordRoseIcon.setImageResource(R.drawable.me_report_icon_decrease);
            repeatWordRoseText.setVisibility(View.VISIBLE);
            repeatWordRoseText.setTextColor(0xFF4CB4ED);
            repeatWordRoseText.setText(String.valueOf(-res.getWordRepeatedNumRose()));
        } else {
            repeatWordRoseIcon.setVisibility(View.INVISIBLE);
            repeatWordRoseText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Formats epoch milliseconds as a four-digit year in the default locale. Any exception yields
     * an empty string instead of failing the bind.
     */
    private String formatYear(long time) {
        String str;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
            str = sdf.format(time);
        } catch (Exception e) {
            str = "";
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Formats epoch milliseconds as month and day with two digits each, so the seventh of March
     * gives "03.07". An exception yields an empty string.
     */
    private String formatMonthDay(long time) {
        String str;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd", Locale.getDefault());
            str = sdf.format(time);
        } catch (Exception e) {
            str = "";
            e.printStackTrace();
        }

        return str;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to UMShareAPI so the share SDK can complete and fire
        // shareListener's callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareListener != null) {
            // Drops the listener reference once the activity is destroyed.
            shareListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Logs a different event from the title bar's back button, so the two ways of leaving are
        // counted separately.
        MtaStats.trackEvent(getActivityContext(), "readingReport_back2");
        super.onBackPressed();
    }
}
