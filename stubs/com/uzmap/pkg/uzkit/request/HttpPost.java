/*
 * Stand-in for the hybrid-app engine's POST request: its URL, parameters, timeout and callback.
 */
package com.uzmap.pkg.uzkit.request;

public class HttpPost {

    final String url;
    final HttpParams params;
    int timeout;
    RequestCallback callback;

    public HttpPost(String url, HttpParams params) {
        this.url = url;
        this.params = params;
    }

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }
}
