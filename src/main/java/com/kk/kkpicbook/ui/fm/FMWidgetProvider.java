/*
 * Draws the home-screen FM widget from FMPlayManager's current track: title, play or pause icon,
 * and cover. onUpdate refreshes only after onEnabled has set the static isEnabled, and
 * updateWidgets skips calls inside updateInterval unless forced. The text and icons go to every
 * widget instance first with the default cover. Glide then loads the cover bitmap into the same
 * RemoteViews through AppWidgetTarget.
 */
package com.kk.kkpicbook.ui.fm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.FMPlayBean;
import com.kk.kkpicbook.service.FMPlayManager;

public class FMWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "FMWidgetProvider";
    /**
     * Static fields keep their values across broadcasts in the same process, whereas the instance
     * fields belong to one receiver object.
     */
    private static boolean isEnabled;
    private boolean isUpdating;
    private static long lastUpdateTime;
    private static long updateInterval;
    private static String currentUrl;
    private static String currentCoverUrl;
    private static String currentTitle;
    private boolean isPlaying;

    private PendingIntent buildActionIntent(Context context, int requestId) {
        Intent intent = new Intent();
        intent.setClass(context, FMWidgetProvider.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Each request id gives a distinct fmwidget: data URI. PendingIntent matching compares the
        // data, so each id keeps its own PendingIntent.
        intent.setData(Uri.parse("fmwidget:" + requestId));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private synchronized void updateWidgets(Context context, final AppWidgetManager
            appWidgetManager, boolean force) {
        long now = System.currentTimeMillis();
        // For example, with updateInterval 1000, a call 400 ms after the last one is dropped
        // unless force is true.
        if (!force && now - lastUpdateTime < updateInterval) {
            return;
        }
        lastUpdateTime = now;
        FMPlayBean.DataBean data = FMPlayManager.getInstance().getCurrentData();
        // With no current track, all three fields stay null, so the default title shows.
        currentUrl = data == null ? null : data.getFmUrl();
        currentCoverUrl = data == null ? null : data.getFmCoverUrl();
        currentTitle = data == null ? null : data.getFmName();
        isPlaying = FMPlayManager.getInstance().isPlaying();
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FMWidgetProvider.class));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fm_widget_layout);
        views.setTextViewText(R.id.widget_title, TextUtils.isEmpty(currentTitle)
                ? context.getString(R.string.fm_widget_title) : currentTitle);
        views.setImageViewResource(R.id.widget_play, isPlaying ? R.drawable.fm_play_pause : R.drawable.fm_player_play);
        views.setImageViewResource(R.id.widget_cover, R.drawable.fm_pic_default);
        // Text and icons are pushed before the cover load, so the widget updates even if that load
        // never completes.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
        if (!TextUtils.isEmpty(currentCoverUrl)) {
            // AppWidgetTarget writes the loaded bitmap into widget_cover on every id in
            // appWidgetIds.
            Glide.with(context.getApplicationContext()).asBitmap().load(currentCoverUrl)
                    .into(new AppWidgetTarget(context, R.id.widget_cover, views, appWidgetIds));
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        isEnabled = true;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        isEnabled = false;
    }

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[]
            appWidgetIds) {
        Log.e(TAG, "update = " + isEnabled);
        // Refreshes only after onEnabled in this process, and never forced.
        if (isEnabled) {
            updateWidgets(context, appWidgetManager, false);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    private void handleAction(Context context, String action) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

}
