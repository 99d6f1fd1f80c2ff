/*
 * Serves the example's media store from a local folder: Example registers it under the media
 * authority, each query lists that folder's picture files as rows of an id and an absolute path,
 * and writes change nothing.
 */
package example;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;

/** The device's media store for the example: the pictures (.jpg, .png) of the folder -Dimages. */
public class Pictures extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
        // The folder comes from the example.images property, default photos relative to the
        // working directory; names match case-insensitively, so A.JPEG and b.png pass and c.gif
        // does not.
        File[] files = new File(System.getProperty("example.images", "photos")).listFiles(
                (dir, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
        // listFiles gives null for a missing or unreadable folder, leaving the cursor empty; ids
        // are positions 0, 1, 2 in listing order.
        for (int i = 0; files != null && i < files.length; i++) {
            cursor.addRow(new Object[]{i, files[i].getAbsolutePath()});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
