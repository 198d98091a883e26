/*
 * Shows a web page passed in by Intent extras inside a WebView and can share the current page
 * through a share dialog. onCreate reads the extras and sets up the title bar. initViews adds the
 * optional share button, initWebSettings installs the clients, and only then is the URL loaded.
 * Loading progress and errors switch between the page and a loading or error state. A page's file
 * upload request starts a picker, whose result comes back through onActivityResult to the stored
 * callback. Each finished page updates the url and title fields that sharing reads.
 */
package com.kk.kkpicbook.ui.me;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.ui.widget.LoadingStateLayout;
import com.kk.kkpicbook.ui.widget.ShareDialog2;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * <p>web 页面webview
 *
 */

public class H5ViewActivity extends BaseActivity{

    /**
     * These request codes tell onActivityResult which waiting callback to answer: 1 for the
     * single-Uri callback stored by chooseFile, 100 for the Uri-array callback stored by
     * onShowFileChooser.
     */
    private final static int REQUEST_CODE_FILE_CHOOSER_LEGACY = 1;
    private final static int REQUEST_CODE_FILE_CHOOSER = 100;
    /** Max App Cache size is 8 MB */
    public static final Long APP_CACHE_MAX_SIZE = 8388608L;

    private TitleBar titleBar;
    private LoadingStateLayout loadingLayout;
    private WebView webView;
    /**
     * This starts as the "web_url" extra and is overwritten in onPageFinished, so sharing links
     * the page that finished loading last, not always the first one.
     */
    private String url;
    private String pageName,shareKey;
    private boolean shareEnabled;
    /**
     * This is the share description: the "web_name" extra when given, otherwise the page's own
     * title after each finished load.
     */
    private String currentTitle;

    /**
     * At most one callback of each kind is held while a picker is open, and onActivityResult
     * clears it once answered.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Extras read here: "web_url" (page to load), "web_name" (fixed title), "web_share"
        // (default false, hides the share button); "web_share_key" is read later in initViews.
        url = getIntent().getStringExtra("web_url");
        pageName = getIntent().getStringExtra("web_name");
        shareEnabled = getIntent().getBooleanExtra("web_share",false);
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        if (!TextUtils.isEmpty(pageName)) {
            titleBar.setTitle(pageName);
            currentTitle = pageName;
        }

        statusBar.titleBar(titleBar).statusBarDarkFont(true,0.2f).keyboardEnable(false).init();

        initViews();
        initWebSettings();

        // Nothing is loaded when the URL extra is null or empty, and the isFinishing check skips
        // loading when the activity is already closing.
        if (!isFinishing() && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }


    private void initViews(){
        //内容显示webview
        webView = (WebView) findViewById(R.id.wvView);
        //页面状态布局
        loadingLayout = (LoadingStateLayout) findViewById(R.id.lslState);

        //右侧显示分享
        if(shareEnabled){
            // The share key is read only when sharing is enabled; a null key just skips the
            // analytics event.
            shareKey = getIntent().getStringExtra("web_share_key");
            titleBar.setRightButton(R.drawable.title_bar_right_share, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareKey != null) {
                        MtaStats.trackEvent(getActivityContext(), shareKey);
                    }

                    // url and currentTitle are read at tap time, so the shared link and
                    // description follow the latest finished page.
                    UMWeb linkMedia = new UMWeb(url);
                    linkMedia.setTitle(getString(R.string.app_name));
                    linkMedia.setDescription(currentTitle);
                    linkMedia.setThumb(new UMImage(H5ViewActivity.this, R.mipmap.ic_launcher));

                    ShareDialog2 shareDialog = new ShareDialog2(H5ViewActivity.this,linkMedia, shareListener);
                    shareDialog.show();
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The soft keyboard is hidden each time the screen returns to the foreground, using the
        // title bar's window token.
        KeyboardUtils.hideSoftInput(this, titleBar.getWindowToken());
    }


    private void initWebSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setClickable(true);
        webView.setDownloadListener(new DownloadClient());
        // With a wide viewport and overview mode the page is laid out at its declared width, then
        // zoomed out to fit the screen; pinch zoom stays on while the built-in zoom buttons are
        // off.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.getSettings().setDomStorageEnabled(true);

        // 支持文件
        webView.getSettings().setAllowFileAccess(true);

        // 支持APP CACHE
        webView.getSettings().setAppCacheEnabled(true);
        // 设置缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置APP CACHE最大空间
        webView.getSettings().setAppCacheMaxSize(APP_CACHE_MAX_SIZE);

        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_NONE, null);
    }


    /**
     * showWebView and hideWebView always switch the page and the loading layout together, so only
     * one of them is shown at a time.
     */
    private void showWebView(){
        webView.setVisibility(View.VISIBLE);
        loadingLayout.showContent();
    }
    private void hideWebView(){
        webView.setVisibility(View.INVISIBLE);
        loadingLayout.showLoading();
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            // The visibility change is posted to the UI thread because it touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("onProgressChanged->" + newProgress);
                    // Progress below 74 keeps the loading state and the page invisible. For
                    // example, 73 still shows loading, while 74 through 100 reveal the page,
                    // unless onReceivedError has hidden it (GONE) for the error state.
                    if (newProgress >= 74) {
                        if (webView.getVisibility() != View.GONE)
                            showWebView();
                    } else {
                        hideWebView();
                    }

                }
            });
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Every JavaScript prompt() is cancelled without showing a dialog; returning true
            // tells the WebView the prompt was handled here.
            result.cancel();
            return true;
        }

        //js点击h5上传,弹出文件选择的处理方式
        public void chooseFile(ValueCallback<Uri> uploadMsg)
        {
            // The callback is kept for onActivityResult, and the chooser offers only images under
            // request code 1.
            uploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_CODE_FILE_CHOOSER_LEGACY);
        }

        /**
         * acceptType and capture are ignored here and in the next overload; all three open the
         * same image chooser.
         */
        public void chooseFile(ValueCallback<Uri> uploadMsg, String acceptType)
        {
            chooseFile(uploadMsg);
        }

        public void chooseFile(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            chooseFile(uploadMsg);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is stored before the picker starts so onActivityResult can answer it.
            // If no app can handle the intent, the callback is cleared and false tells the WebView
            // that no chooser was shown.
            uploadMessageAboveL = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);

            } catch (ActivityNotFoundException e) {
                uploadMessageAboveL = null;
                return false;
            }
            return true;
        }

        /**
         * The empty body means requests to show a custom view are ignored and the page stays in
         * the normal layout.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }
    }


    private class DownloadClient implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // A download is not saved in place; its URL goes to whatever app handles ACTION_VIEW
            // for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private class ViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d("onPageStarted..."+url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.e("onReceivedError : " + errorCode + " , " + description + " , " + failingUrl);
            // GONE hides the page behind the error view until a retry, which shows loading and
            // reloads; progress reaching 74 then makes the page visible again through showWebView.
            webView.setVisibility(View.GONE);
            loadingLayout.showState(R.drawable.net_error_icon, R.string.net_connect_error, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideWebView();
                    webView.reload();
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("shouldOverrideUrlLoading..."+"url="+url);
            // Returning false lets the WebView load every link itself instead of passing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = view.getTitle();
            Logger.d("onPageFinished.title:"+title);
            // Recording the finished URL keeps sharing in step with navigation inside the WebView.
            H5ViewActivity.this.url = url;
            // A fixed name from the extras wins; the page title replaces the title only when no
            // name was passed.
            if(TextUtils.isEmpty(pageName)){
                currentTitle = title;
                titleBar.setTitle(currentTitle);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            Logger.d("onReceivedSslError...");
            // Do not load pages whose certificate could not be verified
            handler.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked file (none when cancelled) goes back to the page's callback, which the
        // WebView needs answered before it opens the chooser again.
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            uploadMessageAboveL = null;
        } else if (requestCode == REQUEST_CODE_FILE_CHOOSER_LEGACY && uploadMessage != null) {
            uploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            uploadMessage = null;
        }
    }

    /**
     * Each share outcome is reported as a toast: success, cancel, or the error's text; onStart
     * does nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA shareMedia) {
            ToastUtils.showToast(R.string.share_success);
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
            ToastUtils.showToast(throwable.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA shareMedia) {
            ToastUtils.showToast(R.string.share_cancle);
        }

        @Override
        public void onStart(SHARE_MEDIA shareMedia) {

        }
    };

}
