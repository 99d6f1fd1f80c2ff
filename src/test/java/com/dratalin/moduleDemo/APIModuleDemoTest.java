/*
 * Robolectric tests that drive the APIModuleDemo module through ModuleHost: its choice picker and
 * the gallery and camera paths of the Takingone dialog. Pictures come from the Media provider
 * registered under the media authority, uploads go to a local UploadServer, and replies collect in
 * got. setUp fills the provider with three JPEGs, starts the server and grants camera and storage
 * access. Each test opens the module, taps grid items or dialog entries and confirms. It then
 * checks the reply JSON, the uploaded files and which screens or panels are left.
 */
package com.dratalin.moduleDemo;

import static com.dratalin.utils.PickerRulesTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dratalin.multicheckgallery.ImageModel;
import com.dratalin.utils.FileUtils;
import com.dratalin.utils.PermissionUtils;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import example.ModuleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import server.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class APIModuleDemoTest {

    /** The media store: the test's pictures; an insert (the camera's target) keeps its file path. */
    public static class Media extends ContentProvider {
        /**
         * Each entry becomes one row, with its index as _id and its path as _data, whatever the
         * query asks.
         */
        List<String> images = new ArrayList<>();
        /**
         * Set by insert; the camera tests write their photo to this path.
         */
        String inserted;

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            for (int i = 0; i < images.size(); i++) cursor.addRow(new Object[]{i, images.get(i)});
            return cursor;
        }
        /**
         * Keeps the _data path the module puts in and hands back a uri ending in 9.
         */
        public Uri insert(Uri u, ContentValues v) { inserted = v.getAsString("_data"); return Uri.withAppendedPath(u, "9"); }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ModuleHost host;
    Media media;
    UploadServer server;
    File stored;
    /**
     * Every reply the module sends through the callback, in order.
     */
    final List<JSONObject> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new ModuleHost();
        media = Robolectric.setupContentProvider(Media.class, "media");
        for (int i = 0; i < 3; i++) {
            // Three pictures 60, 70 and 80 pixels wide, each 40 high; the upload checks below
            // match on these widths.
            media.images.add(jpeg(tmp.newFile(), 60 + 10 * i, 40, 0).getPath());
        }
        stored = tmp.newFolder();
        // Port 0 lets the system pick a free port; uploads are stored under the temp folder
        // stored.
        server = new UploadServer(0, stored);
        server.start();
        // Both permissions are granted up front; pickerMistakesSendNothing takes storage back to
        // test a refusal.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(host.app).grantPermissions(PermissionUtils.storage);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static int id(String name) { return UZResourcesIDFinder.getResIdID(name); }
    <T extends View> T view(String name) { return host.screen().findViewById(id(name)); }
    /**
     * Clicks grid item i as if it were touched, which picks or unpicks its picture.
     */
    void tap(int i) { ((GridView) view("gv_main")).performItemClick(null, i, i); }

    void open(String method, String url, int max) throws Exception {
        // The JSON sets the upload target and the pick limit; each reply is appended to got.
        host.call("APIModuleDemo", method, "{\"uploadflowUrl\":\"" + url + "\",\"maxstr\":" + max + "}", got::add);
    }

    /** Takingone's dialog: item 0 the gallery, 1 the camera. */
    void takingOne(String url, int item) throws Exception {
        open("Takingone", url, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.pump();
    }

    JSONObject confirm() {
        view("confirm").performClick();
        // Waits up to 10 seconds for the first reply; later replies are not looked at here.
        assertTrue(host.loopUntil(() -> !got.isEmpty(), 10000));
        return got.get(0);
    }

    String url(int n, JSONArray paths, int i) throws Exception {
        // The address the test expects for an uploaded file: its 1-based order, a dash and the
        // local file's name.
        return server.url(n + "-" + new File(paths.getString(i)).getName());
    }

    @Test
    public void choiceUploadsThePicks() throws Exception {
        open("choice", server.url("up"), 2);
        GridView grid = view("gv_main");
        assertEquals(3, grid.getChildCount());
        tap(0);
        tap(2);
        // With a limit of 2, picks 0 and 2 fill it, and the button shows the count in red.
        assertEquals("2/2 完成", ((TextView) view("confirm")).getText().toString());
        assertEquals(Color.RED, ((TextView) view("confirm")).getCurrentTextColor());
        host.pump();
        assertEquals(UZResourcesIDFinder.getResDrawableID("btn_check_dark"),
                shadowOf(grid.getChildAt(2).findViewById(id("cb_imageview")).getBackground()).getCreatedFromResId());
        // A third pick over the limit is refused with a toast and leaves item 1 unchecked.
        tap(1);
        assertEquals("图片选择完成", ShadowToast.getTextOfLatestToast());
        assertFalse(((ImageModel) grid.getItemAtPosition(1)).getIsChecked());
        view("confirm").performClick(); // confirm twice, and a pick undone while they are compressed
        tap(0);
        JSONObject ret = confirm();
        JSONArray paths = ret.getJSONArray("alllocalpath");
        // The reply lists local paths and uploaded urls in pick order.
        assertEquals(new JSONArray().put(url(1, paths, 0)).put(url(2, paths, 1)).toString(), ret.getJSONArray("allimgjs").toString());
        for (int i = 0; i < 2; i++) {
            File up = new File(stored, (i + 1) + "-" + new File(paths.getString(i)).getName());
            // Each upload must be at most 600 KiB, that is 614400 bytes.
            assertTrue(up.length() <= 600 * 1024);
            // Widths 60 + 20 * i give 60 and 80, the pictures at items 0 and 2, so the tap made
            // after the first confirm did not change what was sent.
            assertEquals(60 + 20 * i, BitmapFactory.decodeFile(up.getPath()).getWidth());
            // The uploaded files are copies in the module's temp folder, not the media store's
            // files.
            assertTrue(paths.getString(i).startsWith(FileUtils.getTempPath(host.app)));
        }
    }

    @Test
    public void takingOneFromTheGallery() throws Exception {
        takingOne(server.url("up"), 0);
        tap(1);
        tap(0);
        // After two taps the count still reads 1/1, and one path comes back.
        assertEquals("1/1 完成", ((TextView) view("confirm")).getText().toString());
        JSONObject ret = confirm();
        JSONArray paths = ret.getJSONArray("onelocalpath");
        assertEquals(1, paths.length());
        assertEquals(new JSONArray().put(url(1, paths, 0)).toString(), ret.getJSONArray("oneimgjs").toString());
    }

    /** Takingone's camera: the photo the camera wrote, with a 90 degree EXIF turn, comes back. */
    void photo(String url) throws Exception {
        takingOne(url, 1);
        ShadowActivity.IntentForResult camera = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // After the camera intent, the photo is written, 40 by 20, to the path the module
        // inserted.
        jpeg(new File(media.inserted), 40, 20, 6);
        // The result carries no data intent, so the module has to find the photo by the path it
        // inserted.
        host.webView().onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
    }

    @Test
    public void takingOneWithTheCamera() throws Exception {
        photo(server.url("up"));
        // A progress view shows while the upload runs and is gone once the reply has come.
        assertEquals(View.VISIBLE, host.webView().findViewById(id("progress")).getVisibility());
        assertTrue(host.loopUntil(() -> !got.isEmpty(), 10000));
        JSONArray paths = got.get(0).getJSONArray("onelocalpath");
        assertEquals(new JSONArray().put(url(1, paths, 0)).toString(), got.get(0).getJSONArray("oneimgjs").toString());
        BitmapFactory.Options size = new BitmapFactory.Options();
        BitmapFactory.decodeFile(new File(stored, "1-" + new File(paths.getString(0)).getName()).getPath(), size);
        // The 40 by 20 photo arrives as 20 by 40, so the EXIF turn was applied before the upload.
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
        assertNull(host.webView().findViewById(id("progress")));
    }

    @Test
    public void pickerMistakesSendNothing() throws Exception {
        open("choice", server.url("up"), 2);
        // Confirming with nothing picked only shows a toast.
        view("confirm").performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        for (String close : new String[]{"back", "cancel"}) {
            Activity screen = host.screen();
            view(close).performClick();
            host.pump();
            assertTrue(screen.isDestroyed());
            open("choice", server.url("up"), 2);
        }
        shadowOf(host.app).denyPermissions(PermissionUtils.storage);
        open("choice", server.url("up"), 2);
        Activity screen = host.screen();
        // Storage is refused: -1 is PackageManager.PERMISSION_DENIED, given for both entries.
        screen.onRequestPermissionsResult(100, PermissionUtils.storage, new int[]{-1, -1});
        host.pump();
        assertTrue(screen.isDestroyed());
        // None of these exits sent a reply.
        assertTrue(got.isEmpty());
    }

    @Test
    public void repliesWithoutOk() throws Exception {
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole upload and answers 200 with the 4-byte body busy, so the upload
        // completes but is not taken as a success.
        busy.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("busy".getBytes());
            x.close();
        });
        busy.start();
        String url = "http://127.0.0.1:" + busy.getAddress().getPort() + "/";
        photo(url);
        assertTrue(host.loopUntil(() -> host.webView().findViewById(id("error")).isShown(), 10000));
        // The error panel is shown and then taken away again within 3 seconds.
        assertTrue(host.loopUntil(() -> host.webView().findViewById(id("error")) == null, 3000));
        assertTrue(got.isEmpty());
        open("choice", url, 1);
        tap(0);
        JSONObject ret = confirm();
        busy.stop(0);
        // A choice upload still replies: the picture's url is empty, but its local path is kept.
        assertEquals("[\"\"]", ret.getJSONArray("allimgjs").toString());
        assertEquals(1, ret.getJSONArray("alllocalpath").length());
        photo(url); // no reply at all: the progress gives way to the error panel too
        assertTrue(host.loopUntil(() -> host.webView().findViewById(id("error")).isShown(), 10000));
        assertTrue(host.loopUntil(() -> host.webView().findViewById(id("progress")) == null, 3000));
        // Still only the choice reply: neither camera upload replied.
        assertEquals(1, got.size());
    }
}
