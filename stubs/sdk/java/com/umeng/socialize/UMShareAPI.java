// Stand-in for the Umeng share SDK's UMShareAPI (not obtainable here). There are no platform apps
// to hand a share to: every platform counts as installed, so ShareAction reports the share done.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * Umeng checks whether the platform's app is installed on the device.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return true;
    }

    /**
     * No platform activity is ever started, so no result arrives for the SDK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * No authorisation is ever stored, so there is none to delete.
     */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
    }
}
