/*
 * A mutable bean whose persisted columns carry a download's identity, location and progress;
 * equals and hashCode rest on did alone, so the generated row id, taskId, status and progress play
 * no part when entries are compared or kept in hash-based collections.
 */
package com.quatator.apiclouds.downloader.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One download task: a row of the DownloadEntry table, an Intent extra for DownloaderService and
 * the Gson record sent to the script. Two entries are the same task when their did is the same.
 */
@DatabaseTable(tableName = "DownloadEntry")
public class DownloadEntry implements Serializable {

    /**
     * ORMLite assigns this on insert; it stays 0 before then and has no setter.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String did;
    @DatabaseField
    private int taskId;
    @DatabaseField
    private String url;
    @DatabaseField
    private String path;
    @DatabaseField
    private String name;
    @DatabaseField
    private long currentLength;
    @DatabaseField
    private long totalLength;
    @DatabaseField
    private float percent;
    @DatabaseField
    private String status;

    /**
     * ORMLite needs a no-argument constructor to build entries from rows it reads.
     */
    public DownloadEntry() {
    }

    /** Clears the progress; the status stays. */
    public void reset() {
        // Used before a task restarts from nothing; name, path, url and did stay as they were.
        currentLength = 0;
        totalLength = 0;
        percent = 0;
    }

    public int getId() {
        return id;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadEntry)) {
            return false;
        }
        DownloadEntry other = (DownloadEntry) o;
        // A null did matches only another null did, so two entries without one count as the same
        // task.
        return did == null ? other.did == null : did.equals(other.did);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal dids give equal hashes, and a null did hashes to 0.
        return did == null ? 0 : did.hashCode();
    }
}
