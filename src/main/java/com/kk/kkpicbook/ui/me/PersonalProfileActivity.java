/*
 * Runs a profile editing screen for the avatar, nickname, gender and birthday, and saves the
 * result to the server. On creation it fetches the current user by id, caches it in SettingsStore
 * and fills the form. Gender taps, birthday picks, nickname edits and avatar uploads each update
 * the gender, birthday and portraitUrl fields and re-run updateSaveButton, which enables saving
 * only once gender, birthday and nickname are all set. An avatar goes camera or gallery, then a
 * square UCrop crop into a cache file, then OssUploader, and its URL is sent only with the next
 * save. When started with the from_login extra, every exit path opens MainActivity instead of
 * returning to the previous screen.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.Constants;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.entity.UserBean;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.ToastUtils;
import com.kk.kkpicbook.library.widget.MultiShapeView;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.MenuDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.upload.OssUploader;
import com.kk.kkpicbook.upload.UploadListener;
import com.kk.kkpicbook.upload.UploadParam;
import com.kk.kkpicbook.util.ImageLoader;
import com.kk.kkpicbook.util.KeyboardUtils;
import com.kk.kkpicbook.util.SettingsStore;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PersonalProfileActivity extends BaseActivity implements TextWatcher {
    private RelativeLayout rootLayout;
    private TitleBar titleBar;
    private MultiShapeView portraitView;
    private TextView maleText;
    private TextView femaleText;
    private EditText nicknameEdit;
    /**
     * Holds the URL returned by the uploader and stays null until an upload succeeds here.
     */
    private String portraitUrl;
    private TextView birthdayText;
    private TextView saveText;
    /**
     * Photo file the camera writes into; kept in a field because the capture result arrives later
     * in onActivityResult, which checks that it exists before cropping.
     */
    private File cameraFile;
    // 用户选择图片后进行裁剪,输出文件路径
    private Uri tempAvatarUri;
    // 拍照intent请求码
    private final int cameraRequestCode = 2;
    // 从相册挑选intent请求码
    private final int pickRequestCode = 3;
    /**
     * Set from the from_login extra; it picks the title bar buttons, the analytics event names,
     * and whether save, skip and back open MainActivity or just finish.
     */
    private boolean fromLogin = false;

    /**
     * -1 means no choice yet and blocks saving; 1 is set by the male button and 0 by the female
     * button.
     */
    private int gender = -1;
    /**
     * Birthday packed as a yyyyMMdd integer, e.g. 7 March 2015 becomes 20150307; 0 or below means
     * unset and blocks saving.
     */
    private int birthday = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // With no intent or no extra, fromLogin stays false and the screen behaves as a normal
        // edit page with a back button.
        if (getIntent() != null) {
            fromLogin = getIntent().getBooleanExtra("from_login", false);
        }

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitle("");
        // In the post-login flow there is no back arrow; the right-side skip text opens
        // MainActivity and finishes without saving anything.
        if (fromLogin) {
            titleBar.hideLeftView();
            titleBar.setRightText(R.string.profile_jump, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MtaStats.trackEvent(getActivityContext(), "initProfile_skip");
                    Intent intent = new Intent(PersonalProfileActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MtaStats.trackEvent(getActivityContext(), "profile_back1");
                    PersonalProfileActivity.this.finish();
                }
            });
        }
        //状态栏
        statusBar.titleBar(titleBar).statusBarDarkFont(true,0.2f).navigationBarEnable(false).init();
        initViews();
        bindListeners();
        //文件存储
        tempAvatarUri = Uri.parse("file://" + Constants.CACHE_ROOT + "/tempAvatar.jpg");

    }

    /**
     * Binds the views and starts the asynchronous profile fetch; the form stays empty with save
     * disabled until that fetch succeeds or the user fills it in.
     */
    private void initViews(){
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        portraitView = (MultiShapeView) findViewById(R.id.msvPortrait);
        maleText = (TextView) findViewById(R.id.tvMale);
        femaleText = (TextView) findViewById(R.id.tvFemale);
        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        birthdayText = (TextView) findViewById(R.id.tvBirthday);
        saveText = (TextView) findViewById(R.id.tvSave);
        // Save starts disabled because gender is -1 and birthday is 0 until loaded or chosen.
        saveText.setEnabled(false);
        portraitView.setImageResource(R.drawable.main_home_portrait_default);

        loadUserInfo();
    }

    /**
     * Wires every input; each choice handler stores its value in a field and calls
     * updateSaveButton, so the save state always reflects the latest input.
     */
    private void bindListeners() {
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLogin)
                    MtaStats.trackEvent(PersonalProfileActivity.this, "initProfile_display");
                String[] menuTexts = new String[] {"拍摄", "照片图库"};
                MenuDialog menuDialog = new MenuDialog(PersonalProfileActivity.this, menuTexts);
                menuDialog.show();
                menuDialog.setItemListener(new MenuDialog.MenuItemListener() {
                    @Override
                    public void onItemSelected(int index) {                         if (index == 0) {
                            if (fromLogin)
                                MtaStats.trackEvent(getActivityContext(), "initProfile_display_camera");
                            else
                                MtaStats.trackEvent(getActivityContext(), "profile_display_camera");
                            openCamera();
                        } else if (index == 1) {
                            if (fromLogin)
                                MtaStats.trackEvent(getActivityContext(), "initProfile_display_picture");
                            else
                                MtaStats.trackEvent(getActivityContext(), "profile_display_picture");
                            openGallery();
                        }
                    }
                });
            }
        });

        maleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLogin)
                    MtaStats.trackEvent(getActivityContext(), "initProfile_boy");
                else
                    MtaStats.trackEvent(getActivityContext(), "profile_boy");
                maleText.setSelected(true);
                femaleText.setSelected(false);
                gender = 1;
                updateSaveButton();
            }
        });

        femaleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLogin)
                    MtaStats.trackEvent(getActivityContext(), "initProfile_girl");
                else
                    MtaStats.trackEvent(getActivityContext(), "profile_girl");
                maleText.setSelected(false);
                femaleText.setSelected(true);
                gender = 0;
                updateSaveButton();
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLogin)
                    MtaStats.trackEvent(PersonalProfileActivity.this, "initProfile_save");
                else
                    MtaStats.trackEvent(getActivityContext(), "profile_save");
                // Hides the keyboard before saving so that a toast or the next screen is not
                // covered by it.
                KeyboardUtils.hideSoftInput(PersonalProfileActivity.this, nicknameEdit.getWindowToken());
                saveProfile();
            }
        });

        nicknameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromLogin)
                    MtaStats.trackEvent(PersonalProfileActivity.this, "initProfile_name");
                else
                    MtaStats.trackEvent(getActivityContext(), "profile_name");
            }
        });

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftInput(PersonalProfileActivity.this, nicknameEdit.getWindowToken());
                if (fromLogin)
                    MtaStats.trackEvent(PersonalProfileActivity.this, "initProfile_birthday");
                else
                    MtaStats.trackEvent(getActivityContext(), "profile_birthday");
                showBirthdayPicker();
            }
        });
    }

    /**
     * Called only after fillProfile has registered this activity as the nickname watcher, so the
     * nickname re-checks the save button only once a profile load has succeeded.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * Shows an inline year-month-day picker attached to rootLayout, limited to dates no later than
     * now, and stores the chosen date both as display text and as the yyyyMMdd integer.
     */
    private void showBirthdayPicker() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                String dateStr = format.format(date);
                birthdayText.setText(dateStr);

                SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                // Formatting as yyyyMMdd and parsing gives an 8-digit integer, e.g. a pick of
                // 2015-03-07 stores 20150307, which fits easily in an int.
                birthday = Integer.parseInt(format1.format(date));
                updateSaveButton();
            }
        }).setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .setRangDate(null, calendar)
                .isDialog(false)
                .setDecorView(rootLayout)
                .build();
        // The picker's starting date comes from the cached user in SettingsStore, not from the
        // birthday field, so a date picked earlier in this session is not pre-selected; an
        // unparseable stored value falls back to today.
        if(SettingsStore.getInstance().getUser() != null){
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Date parse = simpleDateFormat.parse(String.valueOf(SettingsStore.getInstance().getUser().getBirthday()));
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(parse);
                pvTime.setDate(calendar1);
            } catch (ParseException e) {
                e.printStackTrace();
                pvTime.setDate(Calendar.getInstance());
            }
        }else {
            pvTime.setDate(Calendar.getInstance());
        }
        pvTime.show();
    }

    /**
     * Enables save only when gender is not -1, birthday is positive and the trimmed nickname is
     * non-empty, and shows it greyed out otherwise; a nickname of only spaces counts as empty.
     */
    private void updateSaveButton() {
        String nickname = nicknameEdit.getText().toString().trim();
        if(gender == -1 || birthday <= 0 || TextUtils.isEmpty(nickname)){
            saveText.setEnabled(false);
            saveText.setTextColor(Color.parseColor("#666666"));
        }else {
            saveText.setEnabled(true);
            saveText.setTextColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Copies a loaded user into the form fields and views; a null user leaves everything
     * untouched.
     */
    private void fillProfile(UserBean userBean){
        if(userBean != null){
            ImageLoader.loadRgb565(this, portraitView, KeyboardUtils.getSizedImageUrl(userBean.getPortrait(), 90), R.drawable.main_home_portrait_default);
            portraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);
            birthday = userBean.getBirthday();
            gender = userBean.getGender();
            // The text is set before the watcher is added on the next lines, so this setText does
            // not trigger onTextChanged.
            nicknameEdit.setText(userBean.getNickname());
            nicknameEdit.setSelection(nicknameEdit.getText().length());
            // fillProfile itself never calls updateSaveButton, so save stays disabled after a load
            // until the user changes a field, picks a date or finishes an avatar upload.
            nicknameEdit.addTextChangedListener(this);

            try {
                String dateString = String.valueOf(birthday);
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Date date = format.parse(dateString);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                birthdayText.setText(simpleDateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparseable stored birthday is reset to 0 so that saving stays blocked until
                // the user picks a real date.
                birthday = 0;
                birthdayText.setText("");
            }
            // Only 1 and 0 select a button; any other stored value clears both buttons while the
            // gender field keeps that value.
            if(userBean.getGender() == 1) {
                maleText.setSelected(true);
                femaleText.setSelected(false);
            }else if(userBean.getGender() == 0){
                maleText.setSelected(false);
                femaleText.setSelected(true);
            }else {
                maleText.setSelected(false);
                femaleText.setSelected(false);
            }
        }
    }

    /**
     * 获取用户信息
     */
    public void loadUserInfo() {
        // Requests the user record for the stored user id; results are delivered according to
        // RxTransformers.applySchedulers and tied to this activity's lifecycle, so they stop after
        // destruction.
        RetrofitClient
                .getInstance()
                .createService(ApiService.class)
                .getUserInfo(SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.<BaseBean>applySchedulers())
                .compose(this.<BaseBean>bindToLifecycle())
                .subscribe(new BaseObserver(){
                    @Override
                    protected void onSuccess(BaseBean base) {
                        // The response is cast to GetUserInfoBean; a null data payload leaves both
                        // the cache and the form unchanged.
                        GetUserInfoBean bean = (GetUserInfoBean) base;
                        if (bean.getData() != null) {
                            SettingsStore.getInstance().saveUser(bean.getData());
                            fillProfile(bean.getData());
                        }
                    }

                    // Failures are ignored, leaving the empty form for the user to fill manually.
                    @Override
                    protected void onFailure(String code, String message) {

                    }
                });
    }

    /**
     * Checks the nickname length, sends all fields plus token and user id to the server, and on
     * success updates the cached user before leaving the screen.
     */
    private void saveProfile() {
        String nickname = nicknameEdit.getText().toString().trim();
        // Length is counted on the trimmed text in chars: a single letter or an 11-character name
        // shows the limit toast and nothing is sent.
        if(nickname.length() < 2 || nickname.length() > 10){
            ToastUtils.showToast(R.string.profile_name_limit);
            return;
        }
        Map<String, Object> map = new HashMap();
        map.put("birthday", birthday);
        map.put("gender", gender);
        map.put("nickname", nicknameEdit.getText().toString().trim());
        // The portrait key is sent only after an upload in this session has produced a URL, so an
        // unchanged avatar is never overwritten.
        if(!TextUtils.isEmpty(portraitUrl)) {
            map.put("portrait", portraitUrl);
        }
        map.put("token", SettingsStore.getInstance().getToken());
        map.put("userId", SettingsStore.getInstance().getUserId());
        RetrofitClient
                .getInstance()
                .createService(ApiService.class)
                .updateUserInfo(map)
                .compose(RxTransformers.<BaseBean>applySchedulers())
                .compose(this.<BaseBean>bindToLifecycle())
                .subscribe(new BaseObserver<BaseBean>() {

                    @Override
                    protected void onSuccess(BaseBean base) {
                        ToastUtils.showToast(R.string.profile_save_success);
                        // The local cache is updated from the form fields only if a cached user
                        // exists; otherwise the server copy alone holds the change.
                        UserBean user = SettingsStore.getInstance().getUser();
                        if(user != null){
                            user.setGender(gender);
                            user.setBirthday(birthday);
                            user.setNickname(nicknameEdit.getText().toString().trim());
                            if(!TextUtils.isEmpty(portraitUrl)) {
                                user.setPortrait(portraitUrl);
                            }
                            SettingsStore.getInstance().saveUser(user);
                        }
                        // 结果需在finish之前设置才能返回给调用方
                        PersonalProfileActivity.this.setResult(RESULT_OK);
                        // After login the next screen is MainActivity; otherwise finishing returns
                        // RESULT_OK to the caller.
                        if (fromLogin) {
                            Intent intent = new Intent(PersonalProfileActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        // On failure the screen stays open with all fields intact so the user can
                        // retry.
                        ToastUtils.showToast(R.string.profile_save_failed);
                    }

                });
    }

    /**
     * In the post-login flow back acts like skip and opens MainActivity without saving; otherwise
     * it tracks the event and performs the normal back navigation.
     */
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideSoftInput(this, nicknameEdit.getWindowToken());
        if (fromLogin) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            MtaStats.trackEvent(getActivityContext(), "profile_back2");
            super.onBackPressed();
        }
    }

    /**
     * Removes the text watcher, hides the keyboard and clears the uploader singleton's callback
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (nicknameEdit != null) {
            nicknameEdit.removeTextChangedListener(this);
            KeyboardUtils.hideSoftInput(this, nicknameEdit.getWindowToken());
        }
        OssUploader.getInstance().setCallback(null);
        super.onDestroy();
    }

    // 拍照
    private void openCamera() {
        try {
            // The millisecond timestamp gives each capture its own file name under the camera
            // directory.
            cameraFile = new File(Constants.CAMERA_DIR, "/IMG_" + System.currentTimeMillis() + ".jpg");
            Uri imageUri;
            // From Android N a file Uri cannot be handed to another app, so a FileProvider content
            // Uri with this authority is used there, and a plain file Uri on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(this, "com.kk.kkpicbook.fileprovider", cameraFile);
            } else {
                imageUri = Uri.fromFile(cameraFile);
            }
            //调用安卓自带的照相机拍照
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Grants the camera app access to the provider Uri; any failure here, such as a
            // missing camera app, is only printed and nothing opens.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, cameraRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 从相册选择图片
    private void openGallery() {
        // Below API 19 the generic content chooser is used; from 19 on the picker targets the
        // external images collection directly.
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), pickRequestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), pickRequestCode);
        }
    }

    /**
     * Chains capture or pick into a crop and the crop into an upload; cameraRequestCode and
     * pickRequestCode must stay final fields with constant values, because only constants can
     * serve as case labels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed step (camera, picker or crop) ends the chain here without
        // changing the avatar.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case cameraRequestCode:
                // The file check catches a capture that reported success but wrote nothing, and a
                // cameraFile that is null because it was never set in this instance.
                if (cameraFile != null && cameraFile.exists()) {
                    UCrop.Options options = new UCrop.Options();
                    // The same opaque color is applied to the crop screen's toolbar, status bar
                    // and active widgets.
                    options.setToolbarColor(0xFFFFC90F);
                    options.setStatusBarColor(0xFFFFC90F);
                    options.setActiveWidgetColor(0xFFFFC90F);
                    //裁剪
                    UCrop.of(Uri.fromFile(cameraFile), tempAvatarUri)
                            .withAspectRatio(1, 1)
                            .withOptions(options)
                            .start(this);
                } else {
                    ToastUtils.showToast(R.string.file_not_found);
                }
                break;
            case pickRequestCode:
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(0xFFFFC90F);
                options.setStatusBarColor(0xFFFFC90F);
                options.setActiveWidgetColor(0xFFFFC90F);

                // The picked image's Uri comes from the result intent and is cropped square into
                // the same cache file as camera shots.
                UCrop.of(data.getData(), tempAvatarUri)
                        .withAspectRatio(1, 1)
                        .withOptions(options)
                        .start(this);
                break;
            case UCrop.REQUEST_CROP:
                // The crop result is the Uri of the output file, which uploadAvatar turns into a
                // local path.
                final Uri resultUri = UCrop.getOutput(data);
                uploadAvatar(resultUri);
                break;
        }
    }

    // 上传裁剪后的头像
    private void uploadAvatar(Uri resultUri) {
        // The upload reads the local file path from the Uri, so it relies on tempAvatarUri being a
        // file Uri.
        UploadParam uploadParam = new UploadParam(resultUri.getPath(), 1);
        OssUploader.getInstance().upload(uploadParam, new UploadListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(final String url) {
                Logger.e("--- onSuccess " + url);

                // A result arriving after the user has left is dropped, so no view is touched on a
                // finishing activity.
                if (isFinishing())
                    return;
                // The URL is set before the post runs, so a save started in between already sends
                // the new portrait.
                portraitUrl = url;
                // post queues the image load and button refresh on the view's UI thread, since the
                // uploader callback may not run there.
                portraitView.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.loadRgb565(PersonalProfileActivity.this, portraitView, KeyboardUtils.getSizedImageUrl(url, 90), R.drawable.main_home_portrait_default);
                        portraitView.setBackgroundResource(R.drawable.common_portrait_round_bg);
                        updateSaveButton();
                    }
                });
            }

            // A failed upload leaves portraitUrl and the shown avatar as they were, so a later
            // save keeps the previous portrait.
            @Override
            public void onFailure(String message) {

            }

        });
    }
}
