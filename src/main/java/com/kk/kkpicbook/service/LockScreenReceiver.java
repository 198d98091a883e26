/*
 * On a screen-off broadcast, opens the FM lock-screen activity, but only while the FM player
 * reports it is playing; any other action, or a paused player, does nothing.
 */
package com.kk.kkpicbook.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kk.kkpicbook.ui.fm.FMPlayLockScreenActivity;

/**
 * Shows the FM lock-screen player when the screen goes off while FM is playing.
 */
public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && FMPlayManager.getInstance().isPlaying()) {
            Intent lockScreen = new Intent(context, FMPlayLockScreenActivity.class);
            // The new-task flag is required because the context here is not an activity.
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockScreen);
        }
    }
}
