/*
 * Lays coloured square marks over a standard SeekBar inside a FrameLayout and places each mark at
 * a percent of the bar's track. Range and progress calls pass straight to the inner bar.
 * setPointList rebuilds the mark views, and onLayout moves them sideways after every layout pass.
 * A mark's percent does not depend on the bar's max, so marks stay put when setMax changes.
 */
package com.quatator.apiclouds.videoplayer.superplayer.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A seek bar with coloured marks at percentages of its track. Dragging the bar reports to its
 * SeekBar.OnSeekBarChangeListener; a tap on a mark reports that mark to the
 * OnSeekBarPointClickListener.
 */
public class PointSeekBar extends FrameLayout {

    /** Hears taps on the marks. */
    public interface OnSeekBarPointClickListener {
        void onSeekBarPointClick(View view, PointParams pointParams);
    }

    /** A mark: where it sits (percent of the track, 0 to 100) and its colour. */
    public static class PointParams {

        private final int progress;
        private final int color;

        public PointParams(int progress, int color) {
            this.progress = progress;
            this.color = color;
        }

        public int getProgress() {
            return progress;
        }

        public int getColor() {
            return color;
        }
    }

    private final SeekBar mSeekBar;
    /**
     * Holds only the mark views, so setPointList can drop them without touching the inner seek
     * bar.
     */
    private final List<View> mPointViews = new ArrayList<>();
    /**
     * Side of each square mark in pixels: 10 dp, so 20 px at a density of 2.
     */
    private final int mPointSize;
    private OnSeekBarPointClickListener mPointClickListener;

    public PointSeekBar(Context context) {
        super(context);
        mPointSize = (int) (10 * context.getResources().getDisplayMetrics().density);
        mSeekBar = new SeekBar(context);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
    }

    public void setMax(int max) {
        mSeekBar.setMax(max);
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setOnSeekBarPointClickListener(OnSeekBarPointClickListener listener) {
        mPointClickListener = listener;
    }

    /** Replaces the marks with these. */
    public void setPointList(List<PointParams> points) {
        // Old marks go first; the inner seek bar stays as the first child.
        for (View point : mPointViews) {
            removeView(point);
        }
        mPointViews.clear();
        for (final PointParams params : points) {
            View point = new View(getContext());
            point.setBackgroundColor(params.getColor());
            // The tag carries the mark's percent to onLayout.
            point.setTag(params);
            point.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPointClickListener != null) {
                        mPointClickListener.onSeekBarPointClick(v, params);
                    }
                }
            });
            // Marks are added after the seek bar, so they draw above it and get touches first. A
            // tap on a mark reaches the point listener instead of moving the bar.
            addView(point, new LayoutParams(mPointSize, mPointSize, Gravity.CENTER_VERTICAL));
            mPointViews.add(point);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super places the marks vertically centred at the left edge; below, only x changes and
        // each mark keeps its top and bottom.
        super.onLayout(changed, left, top, right, bottom);
        // The track runs between the seek bar's paddings; each mark is centred on its percent.
        int start = mSeekBar.getLeft() + mSeekBar.getPaddingLeft();
        int track = mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
        for (View point : mPointViews) {
            // Multiplying before dividing keeps integer precision. With start 16, track 200,
            // percent 50 and a 20 px mark, x = 16 + 200 * 50 / 100 - 10 = 106, so the mark spans
            // 106 to 126, centred on 116.
            int x = start + track * ((PointParams) point.getTag()).getProgress() / 100
                    - point.getMeasuredWidth() / 2;
            point.layout(x, point.getTop(), x + point.getMeasuredWidth(), point.getBottom());
        }
    }
}
