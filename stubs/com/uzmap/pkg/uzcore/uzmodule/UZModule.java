/*
 * Stand-in for the hybrid-app engine's module base class: the engine creates a module with its
 * UZWebView and calls its jsmethod_* methods; mContext is the host Activity.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public abstract class UZModule {

    protected Context mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.getActivity();
    }

    public Context getContext() {
        return mContext;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        mWebView.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        mWebView.postDelayed(runnable, delayMillis);
    }

    /** Called by the engine when the page that owns the module goes away. */
    protected void onClean() {
    }
}
