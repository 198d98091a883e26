/*
 * Collects a feedback message and an optional contact number and posts them to the server. The
 * title bar's right button triggers submitFeedback, which checks the trimmed message before
 * sending. The activity watches its own content field to keep a character counter current. On
 * success it shows a toast and closes; on failure it shows a toast and stays open. The soft
 * keyboard is hidden on the exit paths.
 */
package com.kk.kkpicbook.ui.me;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity implements TextWatcher {
    private TitleBar titleBar;
    private EditText contentEdit;
    private TextView limitView;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.me_feedback);
        // The back button hides the keyboard for both fields before finishing; each field is
        // null-checked before its window token is used.
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "userFeedback_back1");
                if (contentEdit != null) {
                    KeyboardUtils.hideSoftInput(FeedbackActivity.this, contentEdit.getWindowToken());
                }
                if (phoneEdit != null) {
                    KeyboardUtils.hideSoftInput(FeedbackActivity.this, phoneEdit.getWindowToken());
                }
                finish();
            }
        });
        titleBar.setRightText(R.string.title_bar_commit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "userFeedback_submit");
                submitFeedback();
            }
        });
        statusBar.titleBar(titleBar)
                .statusBarDarkFont(true, 0.2f)
                .navigationBarEnable(false)
                .init();
        initViews();
        addListeners();
    }

    private void initViews() {
        contentEdit = findViewById(R.id.etContent);
        limitView = findViewById(R.id.tvLimit);
        phoneEdit = findViewById(R.id.etPhone);
    }

    private void addListeners() {
        contentEdit.addTextChangedListener(this);
    }

    /**
     * Validation uses the trimmed text: an empty message and one under 10 characters each show
     * their own toast and send nothing. For example, "  short  " trims to 5 characters and is
     * rejected.
     */
    private void submitFeedback() {
        String phoneStr = phoneEdit.getText().toString().trim();
        String contentStr = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(contentStr)) {
            ToastUtils.showToast(R.string.feedback_commit_empty);
            return;
        }
        if (contentStr.length() < 10) {
            ToastUtils.showToast(R.string.feedback_commit_less_10);
            return;
        }

        KeyboardUtils.hideSoftInput(this, phoneEdit.getWindowToken());
        KeyboardUtils.hideSoftInput(this, phoneEdit.getWindowToken());

        // The phone number is sent only when it is non-empty after trimming; userId and message
        // are always included.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", SettingsStore.getInstance().getUserId());
        params.put("message", contentStr);
        if (!TextUtils.isEmpty(phoneStr)) {
            params.put("contactNumber", phoneStr);
        }

        // Success shows a confirmation and closes the screen; failure shows an error and keeps the
        // typed text so the user can try again.
        RetrofitClient.getInstance()
                .createService(ApiService.class)
                .feedback(params)
                .compose(RxTransformers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {
                    @Override
                    protected void onSuccess(BaseBean baseBean) {
                        ToastUtils.showToast(R.string.feedback_commit_suc);
                        finish();
                    }

                    @Override
                    protected void onFailure(String code, String err) {
                        ToastUtils.showToast(R.string.feedback_commit_failed);
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The counter shows the untrimmed length, spaces included, against 250; for example, "  hi"
     * shows 4/250. This code does not itself limit input.
     */
    @Override
    public void afterTextChanged(Editable s) {
        int length = s.toString().length();
        limitView.setText(length + "/250");
    }

    /**
     * Unregisters this watcher from the content field and hides the keyboard as the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contentEdit != null) {
            contentEdit.removeTextChangedListener(this);
            KeyboardUtils.hideSoftInput(this, contentEdit.getWindowToken());
        }
        if (phoneEdit != null) {
            KeyboardUtils.hideSoftInput(this, phoneEdit.getWindowToken());
        }
    }

    /**
     * Logs a back event separate from the title-bar button, which uses userFeedback_back1.
     */
    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(getActivityContext(), "userFeedback_back2");
        super.onBackPressed();
        if (contentEdit != null) {
            KeyboardUtils.hideSoftInput(this, contentEdit.getWindowToken());
        }
        if (phoneEdit != null) {
            KeyboardUtils.hideSoftInput(this, phoneEdit.getWindowToken());
        }
    }
}
