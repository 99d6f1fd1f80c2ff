/*
 * Turns photos upright: readPictureDegree maps a file's EXIF orientation to a clockwise turn, and
 * rotateImageView applies such a turn to a bitmap, so a caller reads the degree from the path
 * first and rotates the decoded bitmap with it.
 */
package com.dratalin.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class PhotoBitmapUtils {

    /** The clockwise turn in degrees that the photo's EXIF orientation asks for; 0 without one. */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as normal; mirrored and transposed orientations also fall to the
            // default and give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file yields 0, so the caller leaves its bitmap unturned.
            e.printStackTrace();
            return 0;
        }
    }

    /** The bitmap turned clockwise by degree. */
    public static Bitmap rotateImageView(int degree, Bitmap bitmap) {
        // No turn or no bitmap returns the argument itself rather than a copy.
        if (degree == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths the turned pixels; a 90 or 270 turn swaps the sides, so
        // 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
