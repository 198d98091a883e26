/*
 * Base activity that logs each lifecycle callback with the concrete class name and reports resume,
 * pause and stop to MtaStats. It owns a StatusBarHelper that is created in onCreate and destroyed
 * in onDestroy. As an RxAppCompatActivity it lets subclasses bind Rx streams to its lifecycle, and
 * the openActivity helpers start other screens from it.
 */
package com.kk.kkpicbook.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.library.util.MtaStats;
import com.kk.kkpicbook.library.util.immersion.StatusBarHelper;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

public class BaseActivity extends RxAppCompatActivity {

    protected StatusBarHelper statusBar;

    public Context getActivityContext() {
        return this;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Subclasses can use statusBar only after their call to super.onCreate returns.
        super.onCreate(savedInstanceState);
        Logger.d("=====onCreate[" + this.getClass().getSimpleName() + "]=====");
        statusBar = StatusBarHelper.with(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("=====onNewIntent[" + this.getClass().getSimpleName() + "]=====");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("=====onResume[" + this.getClass().getSimpleName() + "]=====");
        // MtaStats gets resume, pause and stop with this activity as the argument, each after the
        // framework's super call.
        MtaStats.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("=====onPause[" + this.getClass().getSimpleName() + "]=====");
        MtaStats.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("=====onDestroy[" + this.getClass().getSimpleName() + "]=====");
        // The check covers an activity destroyed before onCreate assigned statusBar.
        if (statusBar != null) {
            statusBar.destroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("=====onStop[" + this.getClass().getSimpleName() + "]=====");
        MtaStats.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("=====onActivityResult[" + this.getClass().getSimpleName() + "," + requestCode + "," + resultCode + "]=====");
    }

    /**
     * Extras are copied only when bundle is non-null, and the one-argument overload passes null,
     * so that overload starts the target with an empty Intent.
     */
    public void openActivity(Class<? extends Activity> clazz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void openActivity(Class<? extends Activity> clazz) {
        openActivity(clazz, null);
    }

    /**
     * Unlike openActivity, this carries no extras. The result comes back through onActivityResult,
     * which logs requestCode and resultCode.
     */
    public void openActivityForResult(Class<? extends Activity> clazz, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        startActivityForResult(intent, requestCode);
    }
}
