/*
 * Shows the app's about page: a title bar with a back button, the installed version, and rows for
 * sending an email, opening the service terms and opening the complaint page. onCreate sets the
 * layout and title bar, then initViews finds the rows and fills in the version before setListeners
 * attaches click handlers to those same views, so that order is required. Both back paths and the
 * two web rows record MtaStats events before acting.
 */
package com.kk.kkpicbook.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.kkpicbook.App;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.api.ServerType;
import com.kk.kkpicbook.library.base.BaseActivity;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.ui.widget.TitleBar;

public class AboutActivity extends BaseActivity {
    private TitleBar titleBar;

    private LinearLayout emailLayout;
    private TextView serviceTermView;
    private TextView complaintView;
    private TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        titleBar = findViewById(R.id.titleBar);

        titleBar.setTitle(R.string.me_about);
        titleBar.setLeftButton(R.drawable.title_bar_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back is tracked as "about_back1" and the system back as
                // "about_back2", so the two exits can be told apart.
                MtaStats.trackEvent(getActivityContext(), "about_back1");
                finish();
            }
        });
        statusBar.titleBar(titleBar).statusBarDarkFont(true, 0.2f).navigationBarEnable(false).init();
        initViews();
        setListeners();
    }

    private void initViews() {
        emailLayout = findViewById(R.id.llEmail);
        serviceTermView = findViewById(R.id.tvServer);
        complaintView = findViewById(R.id.tvComplaint);
        versionView = findViewById(R.id.tvVersion);
        // The about_version string resource is formatted with the version name as its argument.
        versionView.setText(getString(R.string.about_version, getVersionName()));
    }

    private String getVersionName() {
        // This literal is returned only if the package lookup throws; otherwise the installed
        // versionName replaces it.
        String version = "1.0.0.1";
        try {
            String pkName = App.getInstance().getPackageName();
            version = App.getInstance().getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    private void setListeners() {
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //启动发送邮件的意图
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The chooser lets the user pick from apps that handle this type, and its title
                // comes from about_email_select.
                intent.setType("message/rfc822"); // 设置邮件格式
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"}); // 接受人
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_email_title)); // 主题
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_email_content)); // 正文
                startActivity(Intent.createChooser(intent, getString(R.string.about_email_select)));
            }
        });
        serviceTermView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both web rows log the same "about_item" event, so the event alone does not say
                // which page was opened.
                MtaStats.trackEvent(getActivityContext(), "about_item");
                Intent intent = new Intent(AboutActivity.this, H5ViewActivity.class);
                // H5ViewActivity receives the page address under the "web_url" extra key; the
                // complaint row uses the same key with a different URL.
                intent.putExtra("web_url", ServerType.URL_SERVICE_TERM.getUrl());
                startActivity(intent);
            }
        });
        complaintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MtaStats.trackEvent(getActivityContext(), "about_item");
                Intent intent = new Intent(AboutActivity.this, H5ViewActivity.class);
                intent.putExtra("web_url", ServerType.URL_COMPLAINT.getUrl());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The event is logged before super.onBackPressed, which finishes the activity.
        MtaStats.trackEvent(getActivityContext(), "about_back2");
        super.onBackPressed();
    }
}
