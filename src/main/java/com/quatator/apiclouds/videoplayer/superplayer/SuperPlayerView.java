package com.quatator.apiclouds.videoplayer.superplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatator.apiclouds.videoplayer.beans.DanmakuBean;
import com.quatator.apiclouds.videoplayer.callback.SuperPlayerPlayCallback;
import com.quatator.apiclouds.videoplayer.superplayer.ui.view.PointSeekBar;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A video player view on android.media.MediaPlayer, made in code: the video surface, a danmaku
 * layer over it, a top bar with the title and the 选集 / 投屏 / 笔记 controls, and a bottom bar
 * with the seek bar (hidden for live streams), play/pause, previous, next, the time and full
 * screen. Player events and taps go to the SuperPlayerPlayCallback; full screen on and off goes
 * to the OnSuperPlayerViewCallback.
 */
public class SuperPlayerView extends RelativeLayout {

    /** What the view tells its owner about how it is shown. */
    public interface OnSuperPlayerViewCallback {

        /** The view now fills the host window. */
        void onStartFullScreenPlay();

        /** The view is back in its rect. */
        void onStopFullScreenPlay();

        /** The close control of the float window was tapped (this view has no float window). */
        void onClickFloatCloseBtn();

        /** The return control of the small window was tapped (this view has none). */
        void onClickSmallReturnBtn();

        /** Float window playback started (this view has no float window). */
        void onStartFloatWindowPlay();
    }

    private static final long PROGRESS_INTERVAL_MILLIS = 1000;
    /** Nothing sets a playback speed, so it is always normal speed. */
    private static final float RATE = 1.0f;
    private static final long DANMU_MILLIS = 8000;
    private static final long DANMU_FRAME_MILLIS = 16;
    private static final int DANMU_LINES = 4;

    private final SuperPlayerPlayCallback mPlayCallback;
    private OnSuperPlayerViewCallback mViewCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PlayerListener mPlayerListener = new PlayerListener();

    private final SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private final FrameLayout mDanmuLayer;
    private final TextView mTitleView;
    private final TextView mTimeView;
    private final PointSeekBar mSeekBar;
    private final Button mAnthologyButton;
    private final Button mToupingButton;
    private final Button mNotesButton;
    private final Button mNotes2Button;
    private final Button mNotes3Button;
    private final Button mPreButton;
    private final Button mPlayButton;
    private final Button mNextButton;
    private final Button mFullButton;

    private MediaPlayer mPlayer;
    /** The source played last; kept after stopPlay or an error so that onResume can reopen it. */
    private String mUrl;
    private int mStartMillis;
    private boolean mPrepared;
    /** Whether playback should run: false after onPause until onResume. */
    private boolean mWantPlay;
    private boolean mDragging;
    private int mDanmuCount;
    private SuperPlayerDef.PlayerMode mPlayerMode = SuperPlayerDef.PlayerMode.WINDOW;
    /** The rect the host gave the view, restored when full screen ends. */
    private ViewGroup.LayoutParams mWindowParams;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress(mPlayer.getCurrentPosition());
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    private final OnClickListener mControlListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSurfaceView) {
                mPlayCallback.onSingleTapScreen();
            } else if (v == mPlayButton) {
                if (mPlayer != null && mWantPlay) {
                    onPause();
                } else {
                    onResume();
                }
            } else if (v == mFullButton) {
                if (mPlayerMode == SuperPlayerDef.PlayerMode.FULLSCREEN) {
                    exitFullscreen();
                } else {
                    setFullScreenPlay();
                }
            } else if (v == mAnthologyButton) {
                mPlayCallback.onClickAnthology();
            } else if (v == mToupingButton) {
                mPlayCallback.onClickTouping();
            } else if (v == mPreButton) {
                mPlayCallback.onClickPre();
            } else if (v == mNextButton) {
                mPlayCallback.onClickNext();
            } else if (v == mNotesButton) {
                mPlayCallback.onClickNotes();
            } else if (v == mNotes2Button) {
                mPlayCallback.onClickNotes2();
            } else if (v == mNotes3Button) {
                mPlayCallback.onClickNotes3();
            }
        }
    };

    public SuperPlayerView(Context context, SuperPlayerPlayCallback playCallback) {
        super(context);
        mPlayCallback = playCallback;

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                if (mPlayer != null) {
                    mPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                if (mPlayer != null) {
                    mPlayer.setDisplay(null);
                }
            }
        });
        mSurfaceView.setOnClickListener(mControlListener);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mDanmuLayer = new FrameLayout(context);
        addView(mDanmuLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0x66000000);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setPadding(dp(8), 0, 0, 0);
        topBar.addView(mTitleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mAnthologyButton = addButton(topBar, "选集");
        mToupingButton = addButton(topBar, "投屏");
        mNotesButton = addButton(topBar, "笔记");
        mNotes2Button = addButton(topBar, "笔记2");
        mNotes3Button = addButton(topBar, "笔记3");
        LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topParams.addRule(ALIGN_PARENT_TOP);
        addView(topBar, topParams);

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(0x66000000);
        mSeekBar = new PointSeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                if (mPrepared) {
                    mPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
        mSeekBar.setOnSeekBarPointClickListener(new PointSeekBar.OnSeekBarPointClickListener() {
            @Override
            public void onSeekBarPointClick(View view, PointSeekBar.PointParams pointParams) {
                mPlayCallback.onSeekBarPointClick(pointParams);
            }
        });
        bottomBar.addView(mSeekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)));
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        mPreButton = addButton(controls, "上一个");
        mPlayButton = addButton(controls, "播放");
        mNextButton = addButton(controls, "下一个");
        mTimeView = new TextView(context);
        mTimeView.setTextColor(Color.WHITE);
        mTimeView.setGravity(Gravity.CENTER);
        controls.addView(mTimeView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mFullButton = addButton(controls, "全屏");
        bottomBar.addView(controls);
        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomBar, bottomParams);
    }

    public void setPlayerViewCallback(OnSuperPlayerViewCallback callback) {
        mViewCallback = callback;
    }

    public SuperPlayerDef.PlayerMode getPlayerMode() {
        return mPlayerMode;
    }

    /** Plays model.multiURLs.get(model.playDefaultIndex) from model.startTime seconds. */
    public void playWithModel(SuperPlayerModel model) {
        mTitleView.setText(model.title);
        mSeekBar.setVisibility(model.isLivePlay ? GONE : VISIBLE);
        // Not a number (no start given) or 0 plays from the beginning.
        int startMillis = model.startTime > 0 ? (int) (model.startTime * 1000) : 0;
        open(model.multiURLs.get(model.playDefaultIndex).url, startMillis);
    }

    /** Pauses playback; a pause during preparing keeps the player from starting. */
    public void onPause() {
        if (mPlayer == null) {
            return;
        }
        mWantPlay = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mHandler.removeCallbacks(mProgressTask);
        mPlayButton.setText("播放");
        mPlayCallback.onPlayPause();
    }

    /** Resumes playback; after stopPlay or an error the source plays again from the beginning. */
    public void onResume() {
        if (mPlayer == null) {
            if (mUrl != null) {
                open(mUrl, 0);
            }
            return;
        }
        mWantPlay = true;
        if (mPrepared && !mPlayer.isPlaying()) {
            startPlayback();
        }
    }

    /** Stops playback and releases the player; onResume plays the source again. */
    public void stopPlay() {
        releasePlayer();
        mSeekBar.setProgress(0);
        mPlayButton.setText("播放");
    }

    /** Releases the player, drops the danmaku and takes the view out of its parent. */
    public void resetPlayer() {
        releasePlayer();
        mUrl = null;
        mHandler.removeCallbacksAndMessages(null);
        mDanmuLayer.removeAllViews();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Makes the view fill the host window. Called before the view has a parent, it takes effect
     * when the host sets the view's rect.
     */
    public void setFullScreenPlay() {
        if (mPlayerMode == SuperPlayerDef.PlayerMode.FULLSCREEN) {
            return;
        }
        mPlayerMode = SuperPlayerDef.PlayerMode.FULLSCREEN;
        if (getLayoutParams() != null) {
            super.setLayoutParams(fullScreenParams());
        }
        bringToFront();
        mFullButton.setText("退出全屏");
        if (mViewCallback != null) {
            mViewCallback.onStartFullScreenPlay();
        }
    }

    /** Puts the view back into its rect. */
    public void exitFullscreen() {
        if (mPlayerMode != SuperPlayerDef.PlayerMode.FULLSCREEN) {
            return;
        }
        mPlayerMode = SuperPlayerDef.PlayerMode.WINDOW;
        if (mWindowParams != null) {
            super.setLayoutParams(mWindowParams);
        }
        mFullButton.setText("全屏");
        if (mViewCallback != null) {
            mViewCallback.onStopFullScreenPlay();
        }
    }

    /** Keeps the rect the host gives; in full screen the view keeps filling the window. */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        mWindowParams = params;
        super.setLayoutParams(mPlayerMode == SuperPlayerDef.PlayerMode.FULLSCREEN
                ? fullScreenParams() : params);
    }

    /** Sends the text across the video in its colour and size; it is removed at the far side. */
    public void sendDanmu(DanmakuBean bean) {
        final TextView text = new TextView(getContext());
        text.setText(bean.getContent());
        text.setSingleLine(true);
        int color = Color.WHITE;
        try {
            color = Color.parseColor(bean.getColor());
        } catch (RuntimeException e) {
            // no colour or not "#RRGGBB": white
        }
        text.setTextColor(color);
        if (bean.getSize() > 0) {
            text.setTextSize(bean.getSize());
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Texts take turns on a few lines below the top bar so that close ones do not overlap.
        params.topMargin = dp(32) + (mDanmuCount++ % DANMU_LINES) * (int) (text.getTextSize() * 1.5f);
        mDanmuLayer.addView(text, params);
        text.setTranslationX(mDanmuLayer.getWidth());
        // Moved by the view's own handler, frame by frame from the right edge until it has left on
        // the left, then removed.
        final long start = SystemClock.uptimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float done = (SystemClock.uptimeMillis() - start) / (float) DANMU_MILLIS;
                if (done >= 1) {
                    mDanmuLayer.removeView(text);
                    return;
                }
                float from = mDanmuLayer.getWidth();
                text.setTranslationX(from - done * (from + text.getWidth()));
                mHandler.postDelayed(this, DANMU_FRAME_MILLIS);
            }
        });
    }

    /** Shows these marks on the seek bar. */
    public void markNotes(List<PointSeekBar.PointParams> pointParams) {
        mSeekBar.setPointList(pointParams);
    }

    private void open(String url, int startMillis) {
        releasePlayer();
        mUrl = url;
        mStartMillis = startMillis;
        mWantPlay = true;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mPlayerListener);
        mPlayer.setOnInfoListener(mPlayerListener);
        mPlayer.setOnCompletionListener(mPlayerListener);
        mPlayer.setOnErrorListener(mPlayerListener);
        if (mSurfaceHolder != null) {
            mPlayer.setDisplay(mSurfaceHolder);
        }
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            mPlayButton.setText("播放");
            mPlayCallback.onPlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, "cannot open " + url + ": " + e);
            return;
        }
        mPlayCallback.onPlayLoading();
    }

    private void startPlayback() {
        mPlayer.start();
        mPlayButton.setText("暂停");
        mHandler.removeCallbacks(mProgressTask);
        mHandler.post(mProgressTask);
        mPlayCallback.onPlayBegin();
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mProgressTask);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    private void reportProgress(int positionMillis) {
        // A live stream has no duration (the player gives -1 or 0).
        int durationMillis = Math.max(mPlayer.getDuration(), 0);
        if (!mDragging) {
            mSeekBar.setMax(durationMillis);
            mSeekBar.setProgress(positionMillis);
        }
        mTimeView.setText(formatTime(positionMillis) + " / " + formatTime(durationMillis));
        mPlayCallback.onPlayProgress(positionMillis / 1000, durationMillis / 1000, RATE);
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private Button addButton(LinearLayout bar, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setOnClickListener(mControlListener);
        bar.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    private static LayoutParams fullScreenParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** The player's events; those of a player already replaced or released are dropped. */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mPlayer) {
                return;
            }
            mPrepared = true;
            mPlayCallback.onPlayLoadingEnd();
            mPlayCallback.onPlayerPrepared();
            if (mStartMillis > 0) {
                mp.seekTo(mStartMillis);
            }
            if (mWantPlay) {
                startPlayback();
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mp != mPlayer) {
                return false;
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mPlayCallback.onPlayLoading();
                // Waiting for data after playback got going: the network does not keep up.
                if (mWantPlay && mp.getCurrentPosition() > 0) {
                    mPlayCallback.onNetworkSlow();
                }
                return true;
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mPlayCallback.onPlayLoadingEnd();
                return true;
            }
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mPlayer) {
                return;
            }
            mHandler.removeCallbacks(mProgressTask);
            // The last poll may have come up to a second before the end; the end is reported too.
            reportProgress(mp.getDuration());
            mWantPlay = false;
            mPlayButton.setText("播放");
            mPlayCallback.onPlayCompleted();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mPlayer) {
                return true;
            }
            releasePlayer();
            mPlayButton.setText("播放");
            mPlayCallback.onPlayError(what, "play error what=" + what + " extra=" + extra);
            return true;
        }
    }
}
