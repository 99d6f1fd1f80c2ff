/*
 * Holds the status strings that DownloadDataChanger compares against an entry's status, plus
 * numeric limits and the schema version that DatabaseHelper passes to its SQLite helper.
 */
package com.quatator.apiclouds.downloader.constants;

public final class Constants {

    public static final String DOWNLOAD_STATE_COMPLETED = "completed"; // 下载完成

    public static final String DOWNLOAD_STATE_DOWNLOADING = "downloading"; // 下载中

    public static final String DOWNLOAD_STATE_PAUSED = "paused"; // 下载暂停

    public static final String DOWNLOAD_STATE_CANCELED = "canceled"; // 下载取消

    public static final String DOWNLOAD_STATE_FAILED = "failed"; // 下载失败

    public static final String DOWNLOAD_STATE_WAITING = "waiting"; // 等待中

    public static final String DOWNLOAD_STATE_FILE_UNEXISTS = "file_unexists"; // 文件缓存丢失

    public static final int MAX_DOWNLOAD_THREADS = 3; // 最大线程数量

    public static final int MAX_DOWNLOAD_TASKS = 3; // 最大任务数量

    /**
     * Raising this makes DatabaseHelper.onUpgrade drop and recreate the DownloadEntry table,
     * discarding every stored entry.
     */
    public static final int DATABASE_VERSION = 1; // 数据库版本号

}
