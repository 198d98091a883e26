// Stand-in for the xs speech-scoring SDK's AuthorityUtils (runtime permission helpers; not
// obtainable here), on the support library's permission calls.
package com.xs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AuthorityUtils {

    public static boolean permissionChecks(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void permissionChecksRequest(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
