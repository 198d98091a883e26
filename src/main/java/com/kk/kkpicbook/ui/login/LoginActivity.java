/*
 * Runs the login screen, where a user signs in with an 11-digit phone number and an SMS code, or
 * as a guest identified by the device serial. Both paths store the returned user id and token in
 * SettingsStore, then call loginWithUser. Its status reply sends an unregistered phone user to the
 * profile screen and everyone else to the main screen. A text watcher on both inputs turns the
 * login and send-code buttons on and off. A Handler ticks a 60-second countdown on the send-code
 * button, and the watcher must not override it while it runs. The guest flag in the launch Intent
 * decides whether the close button and prompt show or the guest-login button shows.
 */
package com.kk.kkpicbook.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.ChannelManager;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.LoginViaDeviceBean;
import com.kk.kkpicbook.entity.RegisterBean;
import com.kk.kkpicbook.entity.StatusWithNewBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.PermissionUtils;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.service.FMPlayManager;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.me.H5ViewActivity;
import com.kk.kkpicbook.ui.me.PersonalProfileActivity;
import com.kk.kkpicbook.ui.me.ServerSelectDialog;
import com.kk.kkpicbook.ui.widget.LoadingDialog;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Boolean Intent extra: true shows the close button and prompt text and hides guest login,
     * false does the reverse.
     */
    public static final String KEY_SOURCE = "key_source";

    public static final String OPENID_KEY = "openid";
    public static final String ACCESS_TOKEN_KEY = "accessToken";

    /**
     * Links the READ_PHONE_STATE request made on a guest-login tap to the answer handled in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_CODE = 111;

    private ImageView closeImg;
    private TextView userLoginContent;
    private EditText etPhoneNum;
    private EditText etVicode;
    private TextView textGetVicode;
    private TextView tvLogin;
    private TextView tvGuestLogin;
    private TextView tvAgreement;
    /**
     * Seconds left in the SMS-code countdown. startCountdown sets it to 60, and afterTextChanged
     * leaves the code button alone while a countdown runs (below 60 and above 0).
     */
    private int time = 60;
    /**
     * Set once in onCreate. It chooses the visible views in initViews and enables the binding
     * analytics events in loginWithUser.
     */
    private boolean fromGuest = false;

    // 验证码倒计时，每秒刷新一次
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick takes one second off. At zero the button is restored and no further tick
            // is queued; otherwise the label shows the seconds left and the next tick is posted.
            // Starting from 60, that gives labels 59 down to 1 and the reset on the sixtieth tick.
            time--;
            if (time == 0) {
                resetGetCodeButton();
            } else {
                textGetVicode.setText(time + getResources().getString(R.string.identufying_refresh_time));
                handler.sendEmptyMessageDelayed(0, 1000L);
            }
        }
    };

    private LoadingDialog loadingDialog;

    private UMShareAPI shareAPI;

    private String accessToken;

    private String openId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // getBooleanExtra falls back to false, so an Intent without KEY_SOURCE is handled as a
        // non-guest launch.
        fromGuest = getIntent().getBooleanExtra(KEY_SOURCE, false);

        statusBar.statusBarDarkFont(true, 0.2F).fitsSystemWindows(false).init();

        shareAPI = UMShareAPI.get(this);

        loadingDialog = new LoadingDialog(this);

        initViews();
        bindListeners();

        // Stops and releases the shared FM player as soon as the login screen opens.
        FMPlayManager.getInstance().stop();
        FMPlayManager.getInstance().release();
    }

    private void initViews() {
        closeImg = (ImageView) findViewById(R.id.img_close);
        userLoginContent = (TextView) findViewById(R.id.tv_user_login_content);
        etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
        etVicode = (EditText) findViewById(R.id.et_vicode);
        textGetVicode = (TextView) findViewById(R.id.text_get_vicode);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        tvGuestLogin = (TextView) findViewById(R.id.tv_guest_login);
        tvAgreement = (TextView) findViewById(R.id.tvAgreement);
        // A saved phone of exactly 11 characters is prefilled and send-code is enabled here by
        // hand. This runs before bindListeners attaches the watcher, so setText triggers no
        // watcher that would do it. The cursor is then moved to the end of the number.
        String phone = SettingsStore.getInstance().getLoginPhone();
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            etPhoneNum.setText(phone);
            textGetVicode.setEnabled(true);
            etPhoneNum.setSelection(etPhoneNum.getText().length());
        }
        // The clickable span starts at character 8 of login_agreement and runs to its end. A
        // string shorter than 8 characters would make setSpan throw. Tapping the span opens the
        // service-terms URL in H5ViewActivity.
        String agreement = getString(R.string.login_agreement);
        SpannableString agreementSpannable = new SpannableString(agreement);
        agreementSpannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setUnderlineText(true);
                paint.setColor(0xFF676767);
            }

            @Override
            public void onClick(View widget) {
                Intent innerBrowserIntent = new Intent(LoginActivity.this, H5ViewActivity.class);
                innerBrowserIntent.putExtra("web_url", ServerType.URL_SERVICE_TERM.getUrl());
                startActivity(innerBrowserIntent);
            }
        }, 8, agreement.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(agreementSpannable);
        // LinkMovementMethod passes taps on the TextView to the span's onClick; without it the
        // span would only draw underlined.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        if (fromGuest) {
            closeImg.setVisibility(View.VISIBLE);
            userLoginContent.setVisibility(View.VISIBLE);
            tvGuestLogin.setVisibility(View.GONE);
        } else {
            closeImg.setVisibility(View.GONE);
            userLoginContent.setVisibility(View.GONE);
            tvGuestLogin.setVisibility(View.VISIBLE);
        }
        TextView switchServer = (TextView) findViewById(R.id.switch_server);
        // The server switch is offered only on the default channel.
        switchServer.setVisibility(ChannelManager.isDefaultChannel() ? View.VISIBLE : View.GONE);
        switchServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerSelectDialog dialog = new ServerSelectDialog(LoginActivity.this);
                dialog.setOnServerSelectedListener(new ServerSelectDialog.OnServerSelectedListener() {
                    @Override
                    public void onServerSelected(String serverType) {
                        // Picking a server logs out, deletes the WEIXIN authorization and saves
                        // the new server type. It then ends the process, so no in-memory state
                        // from the previous server remains.
                        SettingsStore.getInstance().logout();
                        UMShareAPI.get(LoginActivity.this).deleteOauth(LoginActivity.this, SHARE_MEDIA.WEIXIN, null);
                        ServerType.setType(serverType);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                dialog.show();
            }
        });
    }

    private void bindListeners() {
        closeImg.setOnClickListener(this);
        textGetVicode.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvGuestLogin.setOnClickListener(this);
        // Each field has its own watcher instance, but every watcher reads both fields. An edit in
        // either one therefore recomputes both buttons.
        etPhoneNum.addTextChangedListener(new LoginTextWatcher());
        etVicode.addTextChangedListener(new LoginTextWatcher());
    }

    /**
     * 点击响应函数
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.img_close) {
            // Close and back both return RESULT_OK to a caller that used startLoginForResult.
            setResult(Activity.RESULT_OK);
            finish();

        } else if (viewId == R.id.tv_login) {
            loginWithCode();

        } else if (viewId == R.id.tv_guest_login) {
            MtaStats.trackEvent(this, "login_vistorLogin");
            // From Android O, Build.getSerial needs READ_PHONE_STATE. Without it the permission is
            // requested and login continues in onRequestPermissionsResult. Older versions read the
            // Build.SERIAL field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_CODE);
                    return;
                } else {
                    loginByDevice(Build.getSerial());
                }
            } else {
                loginByDevice(Build.SERIAL);
            }
        } else if (viewId == R.id.text_get_vicode) {
            requestVerifyCode();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only READ_PHONE_STATE is requested under this code, so the first result is the one
        // checked. Empty results are a cancelled request.
        if (grantResults.length == 0) {
            return;
        }
        int grantResult = grantResults[0];
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_CODE);
                        return;
                    } else {
                        loginByDevice(Build.getSerial());
                    }
                }
            } else {
                // A denial only shows a toast; guest login waits for another tap.
                ToastUtils.showToast("请允许该App获取你的手机设备信息");
            }
        }
    }

    public static void startLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // KEY_SOURCE carries whether the current user is a guest, which decides fromGuest in the
        // new screen.
        intent.putExtra(KEY_SOURCE, SettingsStore.getInstance().isGuest());
        context.startActivity(intent);
    }

    /**
     * Same launch as startLogin, but the caller's onActivityResult receives the result when this
     * screen finishes.
     */
    public static void startLoginForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(KEY_SOURCE, SettingsStore.getInstance().isGuest());
        activity.startActivityForResult(intent, requestCode);
    }

    private class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) { // 字符编辑后回调
            // Login is enabled only for a non-empty 11-character phone and a code of at least 6
            // characters. For example, 11 digits with the code 12345 keeps it disabled and grey.
            if (TextUtils.isEmpty(etPhoneNum.getText().toString()) || etPhoneNum.getText().toString().length() != 11
                    || etVicode.getText().toString().length() < 6) {
                tvLogin.setEnabled(false);
                tvLogin.setTextColor(Color.parseColor("#666666"));
            } else {
                tvLogin.setEnabled(true);
                tvLogin.setTextColor(Color.parseColor("#333333"));
            }

            // Returning here, after the login button is updated, keeps a running countdown from
            // being re-enabled by typing. time sits at 60 before any countdown and at 0 after one
            // ends, so both cases reach the checks below.
            if (time > 0 && time < 60) {
                return;
            }

            if (!TextUtils.isEmpty(etPhoneNum.getText().toString()) && etPhoneNum.getText().toString().length() == 11) {
                textGetVicode.setEnabled(true);
                textGetVicode.setTextColor(getResources().getColor(R.color.color_FBBF4E));
                textGetVicode.setText(R.string.send_code);
            } else {
                textGetVicode.setEnabled(false);
                textGetVicode.setTextColor(getResources().getColor(R.color.color_D0921D));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or it would not
        // reach the caller.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden only when the screen is actually closing, not on every pause.
        if (isFinishing()) {
            KeyboardUtils.hideSoftInput(this, etPhoneNum.getWindowToken());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued countdown ticks so handleMessage never updates the views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 获取验证码
     */
    private void requestVerifyCode() {
        final String phoneNum = etPhoneNum.getText().toString();
        // The countdown starts only on a success reply. Code 01220014, in a reply or a failure,
        // shows its own toast; anything else shows the generic failure toast.
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
            ToastUtils.showToast(R.string.please_input_phonenum);
            return;
        }

        RetrofitClient.getInstance().createService(ApiService.class).sendSms(phoneNum, 6).compose(RxTransformers.<BaseBean>applySchedulers())
                .compose(this.<BaseBean>bindToLifecycle()).subscribe(new BaseObserver<BaseBean>() {
            @Override
            protected void onSuccess(BaseBean baseBean) {
                if (baseBean.isSuccess()) {
                    ToastUtils.showToast(R.string.send_success);
                    startCountdown();
                } else if ("01220014".equals(baseBean.getCode())) {
                    ToastUtils.showToast(R.string.one_minute_later);
                } else {
                    ToastUtils.showToast(R.string.get_vicode_failure);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                if (TextUtils.equals("01220014", code)) {
                    ToastUtils.showToast(R.string.login_sms_cd1);
                } else {
                    ToastUtils.showToast(R.string.get_vicode_failure);
                }
            }
        });
    }

    private void loginWithCode() {
        MtaStats.trackEvent(this, "login_VcodeLogin");
        final String phoneNum = etPhoneNum.getText().toString();
        final String code = etVicode.getText().toString();
        // Only the phone length and a non-empty code are checked here. The six-character minimum
        // is enforced by the watcher disabling the button.
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
            ToastUtils.showToast(R.string.please_input_phonenum);
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtils.showToast(R.string.please_input_viacode);
            return;
        }

        RetrofitClient.getInstance().createService(ApiService.class).loginViaPhone(code, phoneNum).compose(RxTransformers.<RegisterBean>applySchedulers())
                .compose(this.<RegisterBean>bindToLifecycle()).subscribe(new BaseObserver<RegisterBean>() {
            @Override
            protected void onSuccess(RegisterBean registerBean) {
                if (registerBean.isSuccess()) {
                    // The phone is saved so initViews can prefill it on the next visit.
                    SettingsStore.getInstance().setLoginPhone(phoneNum);
                    SettingsStore.getInstance().setGuest(false);
                    // Token and user id are stored before loginWithUser and also passed to it
                    // directly, so the status request uses exactly the values just saved.
                    SettingsStore.getInstance().setToken(registerBean.getData().getToken());
                    SettingsStore.getInstance().setUserId(registerBean.getData().getUserId());
                    loginWithUser(registerBean.getData().getUserId(), registerBean.getData().getToken(), false);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                // Failure code 00000011 gets the wrong-code toast, 01220014 gets its own message,
                // and every other code gets the generic request error.
                if (TextUtils.equals("00000011", code)) {
                    ToastUtils.showToast(R.string.wrong_code);
                } else if (TextUtils.equals("01220014", code)) {
                    ToastUtils.showToast(R.string.login_sms_cd1);
                } else {
                    ToastUtils.showToast(R.string.request_error);
                }
            }
        });


    }

    /**
     * Second step shared by both login paths. It asks the server for the status of the user just
     * logged in, and the isRegistered flag in the reply decides where to go next.
     */
    private void loginWithUser(final long userId, String token, final boolean isGuest) {
        RetrofitClient.getInstance().createService(ApiService.class).getStatusWithNew(userId, token, isGuest)
                .compose(RxTransformers.<StatusWithNewBean>applySchedulers())
                .compose(this.<StatusWithNewBean>bindToLifecycle()).subscribe(new BaseObserver<StatusWithNewBean>() {
            @Override
            protected void onSuccess(StatusWithNewBean bean) {
                if (bean.isSuccess()) {
                    // fromGuest means a guest has just logged in by phone, so the event records
                    // whether the phone belonged to an existing account.
                    if (fromGuest) {
                        if (bean.getData().isRegistered()) {
                            MtaStats.trackEvent(LoginActivity.this, "login_vistorLogin_oldbinding");
                        } else {
                            MtaStats.trackEvent(LoginActivity.this, "login_vistorLogin_newbinding");
                        }
                    }
                    // Only a phone login with an unregistered number goes to
                    // PersonalProfileActivity with from_login set. For example, isGuest true with
                    // isRegistered false goes to MainActivity. Both branches finish this screen,
                    // so back does not return to login.
                    if (!bean.getData().isRegistered() && !isGuest) {
                        // 跳转到完善个人信息页面
                        Intent intent = new Intent(LoginActivity.this, PersonalProfileActivity.class);
                        intent.putExtra("from_login", true);
                        startActivity(intent);
                        finish();
                    } else {
                        // 跳转到主页面
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // A reply that is not flagged successful, or a request failure, leaves the
                    // user on this screen with a toast. The id and token already stored stay
                    // stored.
                    ToastUtils.showToast(R.string.request_error);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                ToastUtils.showToast(R.string.request_error);
            }
        });
    }

    /**
     * Stores the returned id and token with guest set to true, then calls loginWithUser with
     * isGuest true. On a successful status reply that opens MainActivity whatever isRegistered
     * says.
     */
    private void loginByDevice(String deviceId) {
        RetrofitClient.getInstance().createService(ApiService.class).loginViaDevice(deviceId)
                .compose(RxTransformers.<LoginViaDeviceBean>applySchedulers())
                .compose(this.<LoginViaDeviceBean>bindToLifecycle()).subscribe(new BaseObserver<LoginViaDeviceBean>() {
            @Override
            protected void onSuccess(LoginViaDeviceBean bean) {
                if (bean.isSuccess()) {
                    SettingsStore.getInstance().setUserId(bean.getData().getUserId());
                    SettingsStore.getInstance().setToken(bean.getData().getToken());
                    SettingsStore.getInstance().setGuest(true);
                    loginWithUser(bean.getData().getUserId(), bean.getData().getToken(), true);
                } else {
                    ToastUtils.showToast(R.string.request_error);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                ToastUtils.showToast(R.string.request_error);
            }
        });
    }

    /**
     * 倒计时结束，恢复获取验证码按钮
     */
    private void resetGetCodeButton() {
        // Restores the same colour, enabled state and text the watcher uses for a valid phone, so
        // the button looks the same either way.
        textGetVicode.setTextColor(getResources().getColor(R.color.color_FBBF4E));
        textGetVicode.setEnabled(true);
        textGetVicode.setText(R.string.send_code);
    }

    /**
     * 计时器
     */
    private void startCountdown() {
        // time is reset to 60 before the label is drawn, so the first second shows the full 60.
        // The first tick then shows 59.
        time = 60;
        textGetVicode.setTextColor(getResources().getColor(R.color.color_D0921D));
        textGetVicode.setEnabled(false);
        textGetVicode.setText(time + getResources().getString(R.string.identufying_refresh_time));
        // One message chain per countdown: a countdown started while one runs replaces it.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1000L);
    }
}
