/*
 * Stand-in for the hybrid-app engine's call context: the JSON a script passed to a jsmethod_*
 * call, and the script's callback that success(...) answers.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The script's side of the call. */
    public interface Callback {
        void onSuccess(JSONObject ret);
    }

    private final Context mContext;
    private final JSONObject mParams;
    private Callback mCallback;

    public UZModuleContext(Context context, JSONObject params, Callback callback) {
        mContext = context;
        mParams = params;
        mCallback = callback;
    }

    public Context getContext() {
        return mContext;
    }

    /** null for a missing key; a JSON null reads as "null". */
    public String optString(String name) {
        return mParams.has(name) ? mParams.optString(name) : null;
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public boolean optBoolean(String name) {
        return mParams.optBoolean(name);
    }

    public double optDouble(String name) {
        return mParams.optDouble(name);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    /** deleteCallback true answers the call for good; false keeps the callback for later events. */
    public void success(JSONObject ret, boolean deleteCallback) {
        Callback callback = mCallback;
        if (callback == null) {
            return;
        }
        if (deleteCallback) {
            mCallback = null;
        }
        callback.onSuccess(ret);
    }
}
