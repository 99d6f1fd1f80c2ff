/*
 * Tests three image helpers under Robolectric: the sample-size rule for a 1080 x 1920 target, JPEG
 * compression down to a size limit, and reading a rotation degree from EXIF. noise builds
 * repeatable random-pixel bitmaps that compress poorly. jpeg writes those bitmaps to disk with an
 * optional orientation tag, so the tests work on real files.
 */
package com.dratalin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {

    /** A w x h bitmap of random pixels (JPEG compresses it badly). */
    public static Bitmap noise(int w, int h) {
        int[] px = new int[w * h];
        // Seeding from the size gives the same pixels for the same w x h on every run; for
        // example, 300 x 300 seeds 300 * 31 + 300 = 9600.
        Random random = new Random(w * 31 + h);
        for (int i = 0; i < px.length; i++) {
            // Forcing the top byte to 0xFF keeps every pixel opaque while the colour bits stay
            // random.
            px[i] = 0xFF000000 | random.nextInt();
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Writes a w x h JPEG to file, with an EXIF orientation unless it is 0. */
    public static File jpeg(File file, int w, int h, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 writes no tag at all, and the {0, 0} case in exifOrientationGivesTheDegree
        // relies on that.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Only the bounds fields are set, as a bounds-only decode leaves them, so no pixels are
     * involved.
     */
    private static int sampleSize(int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = w;
        options.outHeight = h;
        return BitmapUtils.calculateInSampleSize(options, 1080, 1920);
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheTarget() {
        // These cases pin the boundary. 4320 x 7680 divided by 4 is exactly 1080 x 1920, so the
        // result is 4. At 4319 wide a division by 4 gives 1079, below 1080, so the result falls to
        // 2. For 4000 x 3000, halving makes the height 1500, below 1920, so the result stays 1.
        assertEquals(4, sampleSize(4320, 7680));
        assertEquals(2, sampleSize(4319, 7680));
        assertEquals(1, sampleSize(4000, 3000));
        assertEquals(1, sampleSize(500, 500));
    }

    @Test
    public void compressLowersQualityUntilTheFileFits() throws Exception {
        Bitmap bitmap = noise(300, 300);
        ByteArrayOutputStream best = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, best);
        // First proves the bitmap is over 40 KB at quality 100, so the size check below cannot
        // pass without compression doing work.
        assertTrue(best.size() > 40 * 1024);
        File file = new File(FileUtils.getTempPath(org.robolectric.RuntimeEnvironment.getApplication()), "c.jpg");
        // The limit is in KB, as the 40 * 1024 bound asserted next shows.
        FileUtils.compressBmpToFile(bitmap, file, 40);
        assertTrue(file.length() > 0 && file.length() <= 40 * 1024);
        // The width is still 300, so the file shrank through quality, not through scaling.
        assertEquals(300, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void exifOrientationGivesTheDegree() throws Exception {
        // Pairs of EXIF orientation value and expected degree; 6, 3 and 8 are the standard
        // rotate-90, rotate-180 and rotate-270 tags, and 0 writes no tag.
        int[][] cases = {{6, 90}, {3, 180}, {8, 270}, {0, 0}};
        for (int[] c : cases) {
            File file = jpeg(File.createTempFile("exif", ".jpg"), 8, 8, c[0]);
            assertEquals(c[1], PhotoBitmapUtils.readPictureDegree(file.getPath()));
        }
    }
}
