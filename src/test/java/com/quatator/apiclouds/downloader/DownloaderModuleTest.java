/*
 * Drives the downloader module end to end through the host's call interface, against the local
 * file server that DownloaderTestBase starts. It covers adding tasks with a given or default
 * target, observer updates, pause and resume, cancel, listing, the limit on concurrent runs,
 * recovery of stored rows after the service is recreated, and the old recovery call. Each test
 * waits on the status that DownloaderManager holds, through await. Downloaded bytes are checked
 * against the random data the server was given.
 */
package com.quatator.apiclouds.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.database.dao.DownloadEntryDao;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/** Each downloader call through the module as the host calls it. */
public class DownloaderModuleTest extends DownloaderTestBase {

    /** Set up, two downloads (given and default path), updates until removed. */
    @Test
    public void initAddAndObserve() throws Exception {
        // initReply is captured in setUp, and its exact text is compared here, so any change to
        // the init message wording fails this test.
        assertEquals("{\"initDownloader\":\"initDownloader msg: 初始化成功\"}", initReply.toString());
        byte[] a = serve("a.bin", 200_000);
        byte[] b = serve("b.bin", 300_000);
        File dir = tmp.newFolder();
        // The extra fields are spliced into the JSON that add builds; path and name send the file
        // to dir/x.bin instead of the default place.
        String da = add("a.bin", ",\"path\":\"" + dir + "\",\"name\":\"x.bin\"");
        // With no path given, the file lands at downloader/<url name> under the external cache
        // dir, as the check on b.bin below shows.
        String db = add("b.bin", "");
        await(da, "completed");
        await(db, "completed");
        assertArrayEquals(a, read(new File(dir, "x.bin")));
        File dflt = new File(host.app.getExternalCacheDir(), "downloader/b.bin");
        assertArrayEquals(b, read(dflt));
        // The downloadEntries value is itself a JSON string, so it is parsed a second time.
        JSONArray last = new JSONArray(updates.get(updates.size() - 1).getString("downloadEntries"));
        assertEquals(2, last.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("completed", last.getJSONObject(i).getString("status"));
            assertEquals(100.0, last.getJSONObject(i).getDouble("percent"), 0);
        }
        // After the observer is removed, a further completed download must add no updates; seen
        // holds the count from before.
        call("removeDownloaderObserver", "{}");
        int seen = updates.size();
        serve("c.bin", 1000);
        await(add("c.bin", ""), "completed");
        assertEquals(seen, updates.size());
    }

    /** A paused download goes on from its temp file (the served head changed meanwhile). */
    @Test
    @Config(qualifiers = "de") // the percent is written with a decimal comma there
    public void pauseAndResume() throws Exception {
        byte[] data = serve("p.bin", 400_000);
        // A 20 ms delay per chunk keeps the 400 000-byte transfer slow enough to pause part-way.
        server.setChunkDelayMillis(20);
        String did = add("p.bin", "");
        await(did, "downloading");
        // Lets some bytes arrive first, so the pause leaves a partial temp file behind.
        host.loop(300);
        assertTrue(call("pauseDownloadTask", "{\"did\":\"" + did + "\"}").has("pauseDownloadTask"));
        await(did, "paused");
        // Zeroes the first 8192 served bytes without truncating the file. The result must still
        // equal the original data, so the bytes already held in the temp file are kept rather than
        // fetched again.
        Files.write(new File(served, "p.bin").toPath(), new byte[8192], StandardOpenOption.WRITE);
        server.setChunkDelayMillis(0);
        assertTrue(call("resumeDownloadTask", "{\"did\":\"" + did + "\"}").has("resumeDownloadTask"));
        await(did, "completed");
        assertArrayEquals(data, read(new File(path(did))));
    }

    /** Cancel stops the download, deletes file, temp file and row. */
    @Test
    public void cancel() throws Exception {
        // addServed leaves the chunk delay on, so the task is still running when the cancel
        // arrives.
        String did = addServed(1, 400_000)[0];
        await(did, "downloading");
        String path = path(did);
        assertTrue(call("cancelDownloadTask", "{\"did\":\"" + did + "\"}").has("cancelDownloadTask"));
        // Cancel completes asynchronously. The test first waits up to 5 s for the manager to drop
        // the entry, then allows 500 ms more before checking the disk.
        assertTrue(host.loopUntil(() -> manager().queryDownloadEntryByDid(did) == null, 5000));
        host.loop(500);
        assertFalse(new File(path).exists());
        // getTempPath gives the partial-file path that the file-downloader library derives from
        // the target path.
        assertFalse(new File(FileDownloadUtils.getTempPath(path)).exists());
        assertNull(new DownloadEntryDao(host.app).queryByDid(did));
        assertFalse(updates.get(updates.size() - 1).toString().contains(did));
    }

    /** The list; a completed task whose file is gone is file_unexists. */
    @Test
    public void queryAll() throws Exception {
        serve("q.bin", 1000);
        String did = add("q.bin", "");
        await(did, "completed");
        // Deleting the finished file is what makes the listing report file_unexists instead of
        // completed.
        new File(path(did)).delete();
        JSONArray list = new JSONArray(call("queryAllDownloadTasks", "{}").getString("downloadEntries"));
        assertEquals(1, list.length());
        assertEquals(did, list.getJSONObject(0).getString("did"));
        assertEquals("file_unexists", list.getJSONObject(0).getString("status"));
    }

    /** A fourth task waits while three run and starts when one ends. */
    @Test
    public void fourthWaits() throws Exception {
        String[] dids = addServed(4, 200_000);
        // Four slow tasks are queued and only three run, so the fourth starts out waiting.
        assertEquals("waiting", status(dids[3]));
        // The loopUntil result is not asserted; this loop only gives the first task time to end.
        host.loopUntil(() -> "completed".equals(status(dids[0])), 15000);
        assertEquals("waiting", status(dids[3]));
        // All four must eventually finish, so the waiting task does get its turn.
        for (String did : dids) {
            await(did, "completed");
        }
    }

    /** A service created again reports the stored rows and resumes waiting/downloading. */
    @Test
    public void restart() throws Exception {
        // Rows are written straight into the database with the statuses waiting, downloading and
        // paused, as an earlier service run would have left them.
        DownloadEntryDao dao = new DownloadEntryDao(host.app);
        String[] states = {"waiting", "downloading", "paused"};
        byte[][] data = new byte[3][];
        for (int i = 0; i < 3; i++) {
            data[i] = serve(states[i], 100_000);
            DownloadEntry e = new DownloadEntry();
            e.setDid("restart" + i);
            e.setUrl(server.url(states[i]));
            e.setPath(tmp.getRoot() + "/" + states[i]);
            e.setName(states[i]);
            e.setStatus(states[i]);
            // Each temp file holds the first 5000 bytes of the real data, so a resume starts from
            // a valid prefix.
            Files.write(new File(FileDownloadUtils.getTempPath(e.getPath())).toPath(), Arrays.copyOf(data[i], 5000));
            dao.insert(e);
        }
        server.setChunkDelayMillis(20); // the paused one can't finish before its pause lands
        // Destroying the service and then calling initDownloader creates it again, and it must
        // then pick up the stored rows.
        host.destroyService(SERVICE);
        call("initDownloader", "{}");
        await("restart0", "completed");
        await("restart1", "completed");
        assertArrayEquals(data[0], read(new File(tmp.getRoot(), "waiting")));
        assertArrayEquals(data[1], read(new File(tmp.getRoot(), "downloading")));
        // restart2 ends up paused and still appears in the latest observer update.
        assertEquals("paused", status("restart2"));
        assertTrue(updates.get(updates.size() - 1).toString().contains("restart2"));
    }

    /** The old recovery call answers an empty object. */
    @Test
    public void recoverOld() throws Exception {
        assertEquals("{}", call("recoverOldDownloadTask", "{}").toString());
    }

    /**
     * Reads the path from the manager's entry; if the did is unknown, this throws a
     * NullPointerException.
     */
    String path(String did) {
        return manager().queryDownloadEntryByDid(did).getPath();
    }
}
