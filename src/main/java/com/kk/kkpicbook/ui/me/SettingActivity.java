/*
 * Shows a settings screen with an About entry and a Logout entry, and reports each tap to
 * MtaStats. onCreate sets up the title bar and status bar, then binds the views before attaching
 * listeners. About opens AboutActivity. Logout asks for confirmation in a MessageDialog first.
 * Confirming clears the session in SettingsStore, revokes the WeChat authorization through
 * UMShareAPI, and opens MainActivity with a "logout" flag.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.ui.main.MainActivity;
import com.kk.kkpicbook.ui.widget.MessageDialog;
import com.kk.kkpicbook.ui.widget.TitleBar;
import com.kk.kkpicbook.util.SettingsStore;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {
    private TitleBar titleBar;
    private TextView aboutText;
    private TextView logoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.me_setting);
        // The title-bar back arrow is tracked as "setting_back1". The hardware back key is tracked
        // separately as "setting_back2" in onBackPressed.
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "setting_back1");
                finish();
            }
        });
        statusBar.titleBar(titleBar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        // Must run before setListeners, which calls setOnClickListener on aboutText and
        // logoutText; they stay null until bindViews assigns them.
        bindViews();
        setListeners();
    }

    private void bindViews() {
        aboutText = findViewById(R.id.tvAbout);
        logoutText = findViewById(R.id.tvLogout);
    }

    private void setListeners() {
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "setting_about");
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "setting_logout");
                showLogoutDialog();
            }
        });
    }

    /**
     * Builds a two-button confirmation dialog. Cancel only records an event, and all logout work
     * happens in the right-button handler.
     */
    private void showLogoutDialog() {
        MessageDialog msgDialog = new MessageDialog(this);
        msgDialog.setMessageRes(R.string.setting_logout_msg);
        msgDialog.setLeftButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "setting_cancelLogout");
            }
        });
        msgDialog.setRightButton(R.string.setting_logout_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "setting_confirmLogout");
                // Local session state is cleared first. The WeChat authorization is then deleted
                // with a null listener, so its outcome is not observed here.
                SettingsStore.getInstance().logout();
                UMShareAPI.get(SettingActivity.this).deleteOauth(SettingActivity.this, SHARE_MEDIA.WEIXIN, null);
                Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                // The "logout" extra tells MainActivity the user just signed out. finish() removes
                // the settings page, so back does not return to it.
                intent.putExtra("logout", true);
                startActivity(intent);
                finish();
            }
        });
        msgDialog.show();
    }

    @Override
    public void onBackPressed() {
        MtaStats.trackEvent(getActivityContext(), "setting_back2");
        super.onBackPressed();
    }
}
