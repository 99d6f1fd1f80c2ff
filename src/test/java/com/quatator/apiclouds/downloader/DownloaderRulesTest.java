/*
 * Checks the edge rules of the downloader through the shared harness. These cover calls on unknown
 * dids or without a url, refusal of a url already in the list, and temp-file checks that turn
 * entries into file_unexists. It also covers cancel or pause of waiting tasks, the sticky service
 * restart, and the DAO's delete result. Some tests seed state through DownloadDataChanger or
 * DownloadEntryDao directly instead of downloading.
 */
package com.quatator.apiclouds.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.database.dao.DownloadEntryDao;
import com.quatator.apiclouds.downloader.notify.DownloadDataChanger;
import com.quatator.apiclouds.downloader.service.DownloaderService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules and error paths that the downloader's jobs rest on. */
public class DownloaderRulesTest extends DownloaderTestBase {

    @Test
    public void unknownDidAndMissingUrl() throws Exception {
        // Pause, resume and cancel on an unknown did each answer an empty object.
        for (String m : new String[]{"pause", "resume", "cancel"}) {
            assertEquals("{}", call(m + "DownloadTask", "{\"did\":\"nope\"}").toString());
        }
        // With no url, no reply object is set, so call returns null.
        assertNull(call("addNewDownloadTask", "{}"));
    }

    @Test
    public void knownUrlIsRefused() throws Exception {
        serve("d.bin", 1000);
        await(add("d.bin", ""), "completed");
        // The repeat add shows the toast and creates no second entry; add still returns, because
        // the first entry matches the url.
        add("d.bin", "");
        assertEquals("当前任务已在下载列表中", ShadowToast.getTextOfLatestToast());
        // Waits so that a late insert would show up before the count is taken.
        host.loop(300);
        assertEquals(1, manager().queryAllRecoverableEntries().size());
    }

    /** A paused or failed entry without its temp file is file_unexists, its progress reset. */
    @Test
    public void tempFileChecks() throws Exception {
        String[] states = {"paused", "failed"};
        for (int i = 0; i < 2; i++) {
            DownloadEntry e = new DownloadEntry();
            e.setDid("check" + i);
            e.setPath(tmp.getRoot() + "/check" + i);
            e.setStatus(states[i]);
            // A nonzero current length lets the check see whether progress is reset to 0.
            e.setCurrentLength(10);
            // Entries are pushed through the change notifier, not downloaded, so only did, path,
            // status and length are set.
            DownloadDataChanger.getInstance().notifyStatusUpdated(e);
        }
        // Only check0 gets a temp file, so it stays paused with length 10, while check1 becomes
        // file_unexists with 0.
        new File(FileDownloadUtils.getTempPath(tmp.getRoot() + "/check0")).createNewFile();
        JSONArray list = new JSONArray(call("queryAllDownloadTasks", "{}").getString("downloadEntries"));
        // Everything is joined into one string so a failure shows all six fields at once; this
        // also requires check0 to come before check1 in the list.
        assertEquals("check0 paused 10 check1 file_unexists 0", list.getJSONObject(0).getString("did")
                + " " + list.getJSONObject(0).getString("status") + " " + list.getJSONObject(0).getLong("currentLength")
                + " " + list.getJSONObject(1).getString("did") + " " + list.getJSONObject(1).getString("status")
                + " " + list.getJSONObject(1).getLong("currentLength"));
    }

    /** A temp file deleted mid-download pauses the task, which comes back as file_unexists. */
    @Test
    public void tempFileDeletedMidDownload() throws Exception {
        String did = addServed(1, 400_000)[0];
        await(did, "downloading");
        // Deletes the partial file while bytes are still arriving.
        new File(FileDownloadUtils.getTempPath(manager().queryDownloadEntryByDid(did).getPath())).delete();
        await(did, "file_unexists");
    }

    /** A waiting task that is canceled leaves the queue and never starts; a paused one starts when resumed. */
    @Test
    public void cancelOrPauseWaiting() throws Exception {
        // Five slow tasks: the first three run, and dids[3] and dids[4] wait.
        String[] dids = addServed(5, 100_000);
        String path = manager().queryDownloadEntryByDid(dids[3]).getPath();
        call("cancelDownloadTask", "{\"did\":\"" + dids[3] + "\"}");
        // Canceling a waiting task drops its entry at once, so status returns null.
        assertNull(status(dids[3]));
        call("pauseDownloadTask", "{\"did\":\"" + dids[4] + "\"}");
        for (int i = 0; i < 3; i++) {
            await(dids[i], "completed");
        }
        host.loop(300);
        assertNull(status(dids[3]));
        // The canceled task never started, so no file exists at its path.
        assertFalse(new File(path).exists());
        assertEquals("paused", status(dids[4]));
        call("resumeDownloadTask", "{\"did\":\"" + dids[4] + "\"}");
        await(dids[4], "completed");
    }

    /** The system restarts the sticky service with no intent. */
    @Test
    public void stickyRestartWithoutIntent() {
        // A null intent is what the system passes when it restarts a sticky service; the call must
        // still return START_STICKY.
        assertEquals(Service.START_STICKY, Robolectric.setupService(DownloaderService.class).onStartCommand(null, 0, 1));
    }

    @Test
    public void daoDeletesOnlyAnExistingRow() throws Exception {
        DownloadEntryDao dao = new DownloadEntryDao(host.app);
        // deleteByDid reports false for a row that does not exist and true for one that does.
        assertFalse(dao.deleteByDid("row"));
        DownloadEntry e = new DownloadEntry();
        e.setDid("row");
        dao.insert(e);
        assertTrue(dao.deleteByDid("row"));
        assertNull(dao.queryByDid("row"));
    }
}
