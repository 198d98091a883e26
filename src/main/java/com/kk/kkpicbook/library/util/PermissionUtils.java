/*
 * Runtime permission helpers. Below Android M, where permissions are granted at install time,
 * every permission counts as granted; otherwise the answer comes from ActivityCompat.
 */
package com.kk.kkpicbook.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * 权限工具类
 */
public class PermissionUtils {

    private PermissionUtils() {

    }

    /**
     * 申请权限
     *
     * @param activity    调用的Activity
     * @param permissions 权限数组
     * @param requestCode requestCode
     * @return 是否已经全部授权
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> addedList = new ArrayList<String>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Only the denied permissions are collected, so the system dialog asks for just those. An
        // empty permissions array yields true without any request.
        for (String s : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, s) == PackageManager.PERMISSION_DENIED) {
                addedList.add(s);
            }
        }
        if (addedList.size() > 0) {
            ActivityCompat.requestPermissions(activity, addedList.toArray(new String[addedList.size()]), requestCode);
            // false means a request was started, and its outcome arrives later in the Activity's
            // onRequestPermissionsResult with the same requestCode.
            return false;
        }
        return true;
    }

    /**
     * 判断是否有此权限
     *
     * @param context    上下文
     * @param permission 权限名
     * @return 是否有该权限
     */
    public static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // The result is compared with PERMISSION_DENIED, so any other result counts as granted.
        return ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_DENIED;
    }

}
