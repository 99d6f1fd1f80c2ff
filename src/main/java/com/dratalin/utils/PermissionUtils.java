package com.dratalin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /** Stands for every permission of {@link #storage}. */
    public static final String STORAGE = "storage";
    public static final String CAMERA = Manifest.permission.CAMERA;

    public static final String[] storage = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] group(String permissions) {
        return STORAGE.equals(permissions) ? storage : new String[]{permissions};
    }

    /** API 23+: whether every permission the name stands for is granted. */
    public static boolean checkPermissionAllGranted(Context context, String permissions) {
        for (String permission : group(permissions)) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** API 23+: asks for them; the answer reaches the Activity's onRequestPermissionsResult. */
    public static void requestPermissions(Context context, String permissions, int requestCode) {
        ((Activity) context).requestPermissions(group(permissions), requestCode);
    }
}
