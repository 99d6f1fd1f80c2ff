/*
 * Bridges a JavaScript page to a native video player view: the page calls the jsmethod_ entry
 * points to create, place, control and query the player, and registers named listeners that
 * receive its events. play must run first, since it creates the SuperPlayerView on first use,
 * inserts it into the current window at the given rect, and fills a reused SuperPlayerModel from
 * urlDatas before starting playback. The player calls back into the interface methods, which cache
 * position, duration and rate for the getters and pass each event through successCB to the
 * listener stored under a fixed name. cleanPlayers drops the view, the model, the cached values
 * and every listener, so a later play starts from scratch.
 */
package com.quatator.apiclouds.videoplayer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.quatator.apiclouds.videoplayer.beans.DanmakuBean;
import com.quatator.apiclouds.videoplayer.callback.SuperPlayerPlayCallback;
import com.quatator.apiclouds.videoplayer.superplayer.SuperPlayerDef;
import com.quatator.apiclouds.videoplayer.superplayer.SuperPlayerModel;
import com.quatator.apiclouds.videoplayer.superplayer.SuperPlayerView;
import com.quatator.apiclouds.videoplayer.superplayer.ui.view.PointSeekBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoplayerModule extends UZModule implements SuperPlayerView.OnSuperPlayerViewCallback, SuperPlayerPlayCallback {

    /**
     * Created lazily by play and kept across later play calls; set back to null only by
     * cleanPlayers.
     */
    private SuperPlayerView spvVideoPlayer;
    /**
     * Only ever created in play after the view exists, and nulled together with it, so a non-null
     * model implies a non-null view; seekTo relies on this.
     */
    private SuperPlayerModel mSuperPlayerModel;
    /**
     * One context per event name; the callback methods look up their listener here by a fixed
     * name, so a name the page registers that no callback uses is simply never called.
     */
    private final Map<String, UZModuleContext> mEventListenerContexts = new LinkedHashMap<>();
    /**
     * The last three fields are written only by onPlayProgress and read by the getter methods;
     * they hold the player's own units, which the getters scale by 1000.
     */
    private float mCurrent;
    private long mDuration;
    private float mRate;

    public VideoplayerModule(UZWebView webView) {
        super(webView);
    }

    /**
     * 给播放器添加监听
     *
     * @param moduleContext
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        String keyName = moduleContext.optString("name");
        // Each branch leaves exactly one context under the name, so registering again replaces the
        // earlier listener. Map.replace only exists from API level 24, hence the remove-and-put
        // path on older devices.
        if (mEventListenerContexts.containsKey(keyName)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                mEventListenerContexts.replace(keyName,moduleContext);
            }else{
                mEventListenerContexts.remove(keyName);
                mEventListenerContexts.put(keyName, moduleContext);
            }
        }else{
            mEventListenerContexts.put(keyName, moduleContext);
        }
    }

    /**
     * 播放器播放
     *
     * @param moduleContext
     */
    public void jsmethod_play(UZModuleContext moduleContext) {
        // The module context is assumed to be an Activity; the keep-screen-on flag added here is
        // cleared again by pause and cleanPlayers and re-added by start.
        Activity activity = (Activity) moduleContext.getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (spvVideoPlayer == null) {
            spvVideoPlayer = new SuperPlayerView(moduleContext.getContext(), this);
        }
        JSONObject rectObj = moduleContext.optJSONObject("rect");
        int x = 0, y = 0, w = 0, h = 0;
        // A missing key stops the reads at that point. Values already read are kept and the rest
        // stay 0; without "w", both w and h are 0, and without a rect all four are 0.
        if (rectObj == null) {
            rectObj = new JSONObject();
        }
        try {
            x = rectObj.getInt("x");
            y = rectObj.getInt("y");
            w = rectObj.getInt("w");
            h = rectObj.getInt("h");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // play itself never answers its own caller through moduleContext.success; outcomes reach
        // the page only through registered listeners such as playError.
        boolean isDirectFullScreen = moduleContext.optBoolean("isDirectFullScreen");
        boolean isLive = moduleContext.optBoolean("isLive");
        String url = moduleContext.optString("url");
        float process = (float) moduleContext.optDouble("process");
        String title = moduleContext.optString("title");
        JSONArray urlDatas = moduleContext.optJSONArray("urlDatas");
        // The rect is applied only while the view is not yet attached, so a later play with a
        // different rect reuses the first position and size.
        if (spvVideoPlayer.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            spvVideoPlayer.setPlayerViewCallback(this);
            // Fullscreen is requested before the view is inserted, so a direct-fullscreen start
            // never shows the inline rect first.
            if(isDirectFullScreen){
                spvVideoPlayer.setFullScreenPlay();
            }
            insertViewToCurWindow(spvVideoPlayer, layoutParams);
        }
        if (mSuperPlayerModel == null) {
            mSuperPlayerModel = new SuperPlayerModel();
        }
        mSuperPlayerModel.title = title;
        mSuperPlayerModel.isDirectFullScreen = isDirectFullScreen;
        mSuperPlayerModel.isLivePlay = isLive;
        // A fresh list on every call keeps URLs from an earlier play out of this one.
        mSuperPlayerModel.multiURLs = new ArrayList<>();
        // The url field only decides whether playback goes ahead; the URLs actually played come
        // from urlDatas. A JSON null read as text arrives as the string "null", which is rejected
        // just like an empty string; so is a call without url or urlDatas.
        if (url != null && !"null".equals(url) && !url.isEmpty() && urlDatas != null){
            for (int i=0;i<urlDatas.length();i++){
                try {
                    // Each entry becomes one URL with its display name, in array order; index 0 is
                    // the one played first.
                    JSONObject obj = (JSONObject)urlDatas.get(i);
                    String videoUrl = obj.optString("url");
                    String videoName = obj.optString("name");
                    mSuperPlayerModel.multiURLs.add(new SuperPlayerModel.SuperPlayerURL(videoUrl,videoName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the url check failed or urlDatas was empty; the playError listener then
        // gets an empty data object, with no code or message, and nothing is played.
        if (mSuperPlayerModel.multiURLs.size() <= 0) {
            JSONObject info = new JSONObject();
            UZModuleContext listener = mEventListenerContexts.get("playError");
            if (listener != null) {
                successCB(info, listener);
            }
            return;
        }

        // process is scaled down by 1000 to the player's units; for example process 90000 gives
        // startTime 90.0.
        mSuperPlayerModel.startTime = process / 1000;
        // Playback always begins at the first entry of multiURLs, whatever was playing before.
        mSuperPlayerModel.playDefaultIndex = 0;
        spvVideoPlayer.playWithModel(mSuperPlayerModel);
    }

    /**
     * 暂停播放
     *
     * @param moduleContext
     */
    public void jsmethod_pause(UZModuleContext moduleContext) {
        // Status true is reported even when no player exists yet.
        if (spvVideoPlayer != null) {
            spvVideoPlayer.onPause();
        }
        Activity activity = (Activity) moduleContext.getContext();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 开始播放
     *
     * @param moduleContext
     */
    public void jsmethod_start(UZModuleContext moduleContext) {
        // Resumes the existing view; with no player yet only the screen flag is set and true is
        // still returned.
        if (spvVideoPlayer != null) {
            spvVideoPlayer.onResume();
        }
        Activity activity = (Activity) moduleContext.getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 停止播放
     *
     * @param moduleContext
     */
    public void jsmethod_stop(UZModuleContext moduleContext) {
        // The view stays attached and the model is kept, so seekTo or start can resume from this
        // state.
        if (spvVideoPlayer != null) {
            spvVideoPlayer.stopPlay();
        }
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 释放播放器
     *
     * @param moduleContext
     */
    public void jsmethod_cleanPlayers(UZModuleContext moduleContext) {
        // resetPlayer runs before the reference is dropped; the zeroed cache means the getters
        // report 0 until new progress arrives.
        if (spvVideoPlayer != null) {
            spvVideoPlayer.resetPlayer();
            spvVideoPlayer = null;
            mSuperPlayerModel = null;
            mCurrent = 0;
            mDuration = 0;
            mRate = 0;
        }
        // Listeners are cleared even when no player existed, so the page must call
        // addEventListener again before a new play.
        if (mEventListenerContexts.size()>0){
            mEventListenerContexts.clear();
        }
        Activity activity = (Activity) moduleContext.getContext();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("cleanSuccess", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 是否全屏
     *
     * @param moduleContext
     */
    public void jsmethod_isFullScreen(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            // With no player this reports false rather than failing.
            ret.putOpt("isFullScreen", spvVideoPlayer != null
                    && SuperPlayerDef.PlayerMode.FULLSCREEN.equals(spvVideoPlayer.getPlayerMode()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 得到播放器当前播放位置
     *
     * @param moduleContext
     */
    public void jsmethod_getCurrentPosition(UZModuleContext moduleContext) {
        JSONObject position = new JSONObject();
        try {
            // Scales the cached position by 1000; a cached 12 is returned as 12000.0, the same
            // scale play and seekTo divide by.
            position.putOpt("currentPosition", mCurrent*1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(position);
    }

    /**
     * 得到播放器总时长
     *
     * @param moduleContext
     */
    public void jsmethod_getDuration(UZModuleContext moduleContext) {
        JSONObject duration = new JSONObject();
        try {
            // Same scaling as the position, done in long arithmetic; a cached 300 becomes 300000.
            duration.putOpt("duration", mDuration * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(duration);
    }

    /**
     * 得到当前播放速度
     *
     * @param moduleContext
     */
    public void jsmethod_getCurrentSpeed(UZModuleContext moduleContext) {
        JSONObject rate = new JSONObject();
        try {
            // The rate from the most recent progress tick, unscaled; 0 before the first tick and
            // after cleanPlayers.
            rate.putOpt("currentSpeed", mRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(rate);
    }

    /**
     * 滑到指令播放位置
     *
     * @param moduleContext
     */
    public void jsmethod_seekTo(UZModuleContext moduleContext) {
        float time = (float) moduleContext.optDouble("process");
        // Seeking replays the whole model from the new startTime, so it also returns to the first
        // URL because playDefaultIndex stays 0; before any play, nothing happens but true is still
        // returned.
        if (mSuperPlayerModel != null) {
            // Same scaling as play: process 45000 gives startTime 45.0.
            mSuperPlayerModel.startTime = time / 1000;
            spvVideoPlayer.playWithModel(mSuperPlayerModel);
        }
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 发送一条弹幕
     *
     * @param moduleContext
     */
    public void jsmethod_sendDanmu(UZModuleContext moduleContext) {
        String text = moduleContext.optString("text");
        String textColor = moduleContext.optString("color");
        float textSize = (float) moduleContext.optDouble("textSize");
        // The colour string is handed to the bean as given, without parsing here, and the bean is
        // built even when there is no player to send it to.
        DanmakuBean bean = new DanmakuBean();
        bean.setContent(text);
        bean.setColor(textColor);
        bean.setSize(textSize);
        if (spvVideoPlayer != null) {
            spvVideoPlayer.sendDanmu(bean);
        }
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 退出全屏播放
     *
     * @param moduleContext
     */
    public void jsmethod_unfull(UZModuleContext moduleContext) {
        if (spvVideoPlayer != null) {
            // Returns status true whether or not a player exists or is in fullscreen.
            spvVideoPlayer.exitFullscreen();
        }
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 显示標記
     *
     * @param moduleContext
     */
    public void jsmethod_showAllMarkNote(UZModuleContext moduleContext) {
        List<PointSeekBar.PointParams> pointParamsList = new ArrayList<>();
        JSONArray marks = moduleContext.optJSONArray("marks");
        // An absent or empty array still passes an empty list to markNotes. Before play, or after
        // cleanPlayers, there is no player to mark and status is still reported as true.
        if (marks != null && marks.length()>0) {
            for (int i = 0; i < marks.length(); i++){
                try {
                    JSONObject markParam = (JSONObject) marks.get(i);
                    // percent is read as an int; a missing key gives 0. Color.parseColor accepts
                    // forms such as "#FF0000" or "#80FF0000".
                    int percent = markParam.optInt("percent");
                    String color = markParam.optString("color");
                    pointParamsList.add(new PointSeekBar.PointParams(percent, Color.parseColor(color)));
                } catch (Exception e) {
                    // an entry that is no object, or has no colour that parses, is left out
                    e.printStackTrace();
                }
            }
        }
        if (spvVideoPlayer != null) {
            spvVideoPlayer.markNotes(pointParamsList);
        }
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret);
    }

    /**
     * 点击全屏之后的回调
     */
    @Override
    public void onStartFullScreenPlay() {
        // An opaque black background fills the area around the video while fullscreen.
        spvVideoPlayer.setBackgroundColor(Color.parseColor("#000000"));
        JSONObject info = new JSONObject();
        try {
            info.putOpt("isFullScreen",true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("full");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 退出全屏之后的回调
     */
    @Override
    public void onStopFullScreenPlay() {
        // Back to a fully transparent background, so the page behind shows around the inline
        // player.
        spvVideoPlayer.setBackgroundColor(Color.parseColor("#00000000"));
        JSONObject info = new JSONObject();
        try {
            info.putOpt("isFullScreen", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UZModuleContext listener = mEventListenerContexts.get("unfull");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 播放器准备好了
     */
    @Override
    public void onPlayerPrepared() {
        JSONObject info = new JSONObject();
        // The prepared event carries an empty data object.
        UZModuleContext listener = mEventListenerContexts.get("onPrepared");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 开始播放之后的回调
     */
    @Override
    public void onPlayBegin() {
        JSONObject info = new JSONObject();
        try {
            info.putOpt("play", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("play");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 视频开始加载的回调
     */
    @Override
    public void onPlayLoading() {
        JSONObject info = new JSONObject();
        try {
            info.putOpt("playLoading", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("loading");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 视频加载完成的回调
     */
    @Override
    public void onPlayLoadingEnd() {
        JSONObject info = new JSONObject();
        try {
            info.putOpt("playLoadEnding", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("loadEnding");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 正在播放的回调
     *
     * @param playDuration 当前播放位置
     * @param videoDuration 视频总时长
     * @param rate 播放速率
     */
    @Override
    public void onPlayProgress(long playDuration, long videoDuration, float rate) {
        // Duration and rate are cached on every tick, even when the position is unchanged.
        mDuration = videoDuration;
        mRate = rate;
        // A long is compared with the float cache; ticks at 10, 10, 11 send events only for 10 and
        // 11. Since the cache starts at 0, a first tick at position 0 sends nothing.
        if (playDuration != mCurrent) {
            mCurrent = playDuration;
            JSONObject info = new JSONObject();
            try {
                info.putOpt("playCompleted", false);
                info.putOpt("playError", false);
                // Position and duration are scaled by 1000 for the page, matching
                // getCurrentPosition and getDuration.
                info.putOpt("current", playDuration * 1000);
                info.putOpt("duration", videoDuration * 1000);
                info.putOpt("rate", rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            UZModuleContext listener = mEventListenerContexts.get("playProgress");
            if (listener != null) {
                successCB(info, listener);
            }
        }
        // Treats the last two units as the end: with videoDuration 100, ticks at 98, 99 and 100
        // each fire playEnd, so the listener can receive it several times per video; a zero
        // position or duration never counts.
        if(playDuration>0 && videoDuration>0 && playDuration + 2 >= videoDuration){
            JSONObject info = new JSONObject();
            try {
                info.putOpt("playCompleted", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            UZModuleContext listener = mEventListenerContexts.get("playEnd");
            if (listener != null) {
                successCB(info, listener);
            }
        }
    }

    /**
     * 播放暂停时的回调
     */
    @Override
    public void onPlayPause() {
        JSONObject info = new JSONObject();
        try {
            info.putOpt("playPause", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("pause");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 播放错误之后的回调
     *
     * @param code 错误码
     * @param reason 错误原因
     */
    @Override
    public void onPlayError(int code, String reason) {
        JSONObject info = new JSONObject();
        try {
            // The code and reason are passed through unchanged from the player.
            info.putOpt("playError", true);
            info.putOpt("code", code);
            info.putOpt("message", reason);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("playError");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 点击在进度条上面设置"标记"的回调
     *
     * @param pointParams 标记的参数
     */
    @Override
    public void onSeekBarPointClick(PointSeekBar.PointParams pointParams) {
        JSONObject info = new JSONObject();
        try {
            info.putOpt("percent", pointParams.getProgress());
            String R, G, B;
            // Each channel becomes hex without padding, so a value of 10 gives "a".
            R = Integer.toHexString(Color.red(pointParams.getColor()));
            G = Integer.toHexString(Color.green(pointParams.getColor()));
            B = Integer.toHexString(Color.blue(pointParams.getColor()));
            //判断获取到的R,G,B值的长度 如果长度等于1 给R,G,B值的前边添0
            R = R.length() == 1 ? "0" + R : R;
            G = G.length() == 1 ? "0" + G : G;
            B = B.length() == 1 ? "0" + B : B;
            // Padding plus upper case gives six digits: red 255, green 10, blue 0 becomes
            // "#FF0A00". Alpha is dropped.
            info.putOpt("color", ("#" + R + G + B).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        UZModuleContext listener = mEventListenerContexts.get("onSeekBarPointClick");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 点击选集的回调
     */
    @Override
    public void onClickAnthology() {
        JSONObject info = new JSONObject();
        // The event names here are the keys the page must use in addEventListener; this one
        // carries empty data.
        UZModuleContext listener = mEventListenerContexts.get("xuanjiClick");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 播放器的点击回调
     */
    @Override
    public void onSingleTapScreen() {
        JSONObject info = new JSONObject();
        // A tap on the player area is forwarded with empty data.
        UZModuleContext listener = mEventListenerContexts.get("click");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 用户点击悬浮窗的关闭按钮
     */
    @Override
    public void onClickFloatCloseBtn() {
    }

    /**
     * 用户点击小窗的返回按钮
     */
    @Override
    public void onClickSmallReturnBtn() {
    }

    /**
     * 开始悬浮窗播放
     */
    @Override
    public void onStartFloatWindowPlay() {
    }

    /**
     * 点击投屏的回调
     */
    @Override
    public void onClickTouping() {
        JSONObject info = new JSONObject();
        // The click is only forwarded; this module does not act on it.
        UZModuleContext listener = mEventListenerContexts.get("toupingClick");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 点击切换上一个视频的回调
     */
    @Override
    public void onClickPre() {
        JSONObject info = new JSONObject();
        // Only the click is reported; switching videos is left to the page, for instance by
        // calling play again.
        UZModuleContext listener = mEventListenerContexts.get("preClick");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 点击切换下一个视频的回调
     */
    @Override
    public void onClickNext() {
        JSONObject info = new JSONObject();
        // Like the previous-video click, this just forwards the event with empty data.
        UZModuleContext listener = mEventListenerContexts.get("nextClick");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 网络不佳的回调
     */
    @Override
    public void onNetworkSlow() {
        JSONObject info = new JSONObject();
        // Forwarded with empty data; no information about the network is included.
        UZModuleContext listener = mEventListenerContexts.get("networkSlow");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 播放完成的回调
     */
    @Override
    public void onPlayCompleted() {
    }

    /**
     * 点击笔记的回调
     */
    @Override
    public void onClickNotes() {
        JSONObject info = new JSONObject();
        // The three notes buttons each map to their own listener name: notes, notes2 and notes3.
        UZModuleContext listener = mEventListenerContexts.get("notes");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 点击笔记2的回调
     */
    @Override
    public void onClickNotes2() {
        JSONObject info = new JSONObject();
        UZModuleContext listener = mEventListenerContexts.get("notes2");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * 点击笔记3的回调
     */
    @Override
    public void onClickNotes3() {
        JSONObject info = new JSONObject();
        UZModuleContext listener = mEventListenerContexts.get("notes3");
        if (listener != null) {
            successCB(info, listener);
        }
    }

    /**
     * Wraps every event as status true with the event object under data; all callbacks in this
     * module deliver through here.
     */
    private void successCB(JSONObject info, UZModuleContext listener) {
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("status", true);
            ret.putOpt("data", info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            // The listener is called with the second argument false on every event, so one
            // registration serves repeated events such as playProgress.
            listener.success(ret, false);
        }
    }
}
