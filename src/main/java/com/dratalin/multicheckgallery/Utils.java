/*
 * Reads the device's pictures from the media store into unchecked gallery models, and tells
 * whether the platform is at least Honeycomb.
 */
package com.dratalin.multicheckgallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;

public class Utils {

    /** The device's pictures from the media store, newest first, unchecked. */
    public static ArrayList<ImageModel> getImages(Context context) {
        ArrayList<ImageModel> images = new ArrayList<ImageModel>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // Only the id and file path columns are asked for, newest modification first; a null
        // cursor, as when no provider answers, yields an empty list.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return images;
        }
        try {
            // getColumnIndexOrThrow throws when a column is absent; the finally block still closes
            // the cursor in that case.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                // Ids are read as text, and every model starts unchecked.
                images.add(new ImageModel(cursor.getString(idColumn), cursor.getString(dataColumn), false));
            }
        } finally {
            cursor.close();
        }
        return images;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
