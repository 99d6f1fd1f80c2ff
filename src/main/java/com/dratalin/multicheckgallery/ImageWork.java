package com.dratalin.multicheckgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dratalin.utils.BitmapUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small thumbnails of picture files into ImageViews on worker threads. A view that has been
 * given another path meanwhile (a recycled grid cell) keeps the newer one.
 */
public class ImageWork {

    private static final int THUMB_SIZE = 200;
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;

    /** Thumbnails are read from files, so nothing of the context is kept. */
    public ImageWork(Context context) {
    }

    public void loadImage(final String path, final ImageView imageView) {
        if (path.equals(imageView.getTag())) {
            return; // shown or on its way already (the grid rebinds its cells on every tap)
        }
        imageView.setTag(path);
        imageView.setImageDrawable(null);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    while (mPauseWork) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (!path.equals(imageView.getTag())) {
                    return;
                }
                final Bitmap bitmap = decodeThumbnail(path);
                if (bitmap == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** While true, loads wait (e.g. during a fling); false lets them go on. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, THUMB_SIZE, THUMB_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
