/*
 * Stand-in for the hybrid-app engine's request callback, called on the main thread.
 */
package com.uzmap.pkg.uzkit.request;

public interface RequestCallback {

    void onFinish(HttpResult result);
}
