/*
 * Stand-in for the hybrid-app engine's platform entry point; it only records the app context.
 */
package com.uzmap.pkg.openapi;

import android.content.Context;

public final class APICloud {

    private static APICloud sInstance;
    private final Context mContext;

    private APICloud(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized APICloud initialize(Context context) {
        if (sInstance == null) {
            sInstance = new APICloud(context);
        }
        return sInstance;
    }
}
