/*
 * Stand-in for the hybrid-app engine's web view (no registry serves the engine): it holds the
 * host Activity and is the window area that modules insert their views into.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

public class UZWebView extends RelativeLayout {

    private final Activity mActivity;
    private final SparseArray<UZModule> mResultModules = new SparseArray<>();

    public UZWebView(Activity activity) {
        super(activity);
        mActivity = activity;
        UZResourcesIDFinder.init(activity);
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** Starts the Activity for a module; its result comes back through onActivityResult. */
    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        mResultModules.put(requestCode, module);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /** The host Activity hands every result here; the module that asked for it gets it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = mResultModules.get(requestCode);
        if (module != null) {
            mResultModules.remove(requestCode);
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
