/*
 * Started service with no binding whose lifetime covers the FM player setup and the screen-off
 * receiver. onCreate initialises FMPlayManager with this service as its context and registers the
 * shared receiver from Constants; onDestroy unregisters that same instance.
 */
package com.kk.kkpicbook.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.kk.kkpicbook.Constants;

/**
 * Started by App. Sets up the FM player and listens for the screen going off while it runs.
 */
public class MusicService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FMPlayManager.getInstance().init(this);
        // Screen on/off can only be received by a receiver registered at run time.
        registerReceiver(Constants.LOCK_SCREEN_RECEIVER, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        // Must be the same object registered in onCreate; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        unregisterReceiver(Constants.LOCK_SCREEN_RECEIVER);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
