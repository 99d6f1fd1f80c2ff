/*
 * Provides the shared fixture for the downloader tests. setUp starts an UploadServer over a temp
 * folder, makes a ModuleHost, adds the observer and routes every refreshDownloadStatus reply into
 * updates, then initialises the downloader. Helpers serve random files, add them as tasks and poll
 * the manager for each task's status. tearDown cancels every recoverable entry left over and waits
 * for the list to empty before stopping the server.
 */
package com.quatator.apiclouds.downloader;

import static org.junit.Assert.assertTrue;

import com.quatator.apiclouds.downloader.beans.DownloadEntry;

import example.ModuleHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import server.UploadServer;

/** A server of its own, a host with the observer on and the downloader set up; tasks left are canceled. */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloaderTestBase {
    /**
     * The service class name that restart passes to host.destroyService.
     */
    static final String SERVICE = "com.quatator.apiclouds.downloader.service.DownloaderService";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    UploadServer server;
    ModuleHost host;
    File served;
    /**
     * Collects each refreshDownloadStatus reply in arrival order; tests usually read the last one.
     */
    final List<JSONObject> updates = new ArrayList<>();
    JSONObject initReply;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder();
        server = new UploadServer(0, served);
        server.start();
        host = new ModuleHost();
        call("addDownloaderObserver", "{}");
        // The refresh callback is kept, so each later status push appends to updates.
        host.call("DownloaderModule", "refreshDownloadStatus", "{}", updates::add);
        initReply = call("initDownloader", "{}");
    }

    @After
    public void tearDown() throws Exception {
        for (DownloadEntry e : manager().queryAllRecoverableEntries()) {
            call("cancelDownloadTask", "{\"did\":\"" + e.getDid() + "\"}");
        }
        // The loopUntil result is ignored, so tasks still present after 5 s do not fail the test.
        host.loopUntil(() -> manager().queryAllRecoverableEntries().isEmpty(), 5000);
        server.stop();
    }

    static DownloaderManager manager() {
        return DownloaderManager.getInstance();
    }

    JSONObject call(String method, String json) throws Exception {
        // A one-element array lets the lambda store the reply. The array is read right after
        // host.call, so call returns null unless the reply arrives during that call.
        JSONObject[] reply = new JSONObject[1];
        host.call("DownloaderModule", method, json, r -> reply[0] = r);
        return reply[0];
    }

    byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes; tests compare downloads with
        // the returned array.
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    /** Adds a task for a served file; returns its did. */
    String add(String name, String more) throws Exception {
        String url = server.url(name);
        // more is spliced in before the closing brace, so it must begin with a comma or be empty.
        call("addNewDownloadTask", "{\"url\":\"" + url + "\"" + more + "}");
        // Waits up to 5 s for the entry to appear by url; if it never does, the next line throws a
        // NullPointerException.
        host.loopUntil(() -> manager().queryDownloadEntryByUrl(url) != null, 5000);
        return manager().queryDownloadEntryByUrl(url).getDid();
    }

    /** Serves count files of size bytes, slowly, and adds a task for each; returns their dids. */
    String[] addServed(int count, int size) throws Exception {
        // The delay stays on for the rest of the test unless a test resets it.
        server.setChunkDelayMillis(20);
        String[] dids = new String[count];
        for (int i = 0; i < count; i++) {
            serve(i + ".bin", size);
            dids[i] = add(i + ".bin", "");
        }
        return dids;
    }

    String status(String did) {
        DownloadEntry entry = manager().queryDownloadEntryByDid(did);
        return entry == null ? null : entry.getStatus();
    }

    /**
     * Polls for up to 15 s; the failure message gives the did, the wanted status and the status
     * actually held.
     */
    void await(String did, String status) {
        assertTrue(did + " " + status + " " + status(did),
                host.loopUntil(() -> status.equals(status(did)), 15000));
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
