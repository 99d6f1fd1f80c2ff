/*
 * Stand-in for the hybrid-app engine's resource finder: the id of a resource of the app's
 * package, looked up by its name.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public final class UZResourcesIDFinder {

    private static Context sContext;

    private UZResourcesIDFinder() {
    }

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static int find(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    public static int getResDrawableID(String name) {
        return find(name, "drawable");
    }
}
