/*
 * Runs downloads as an Android service. Intents carrying an action and a DownloadEntry are routed
 * to start, pause, resume or cancel, and each of these builds FileDownloader tasks tagged with the
 * entry's Did. Live tasks sit in a list whose size is checked against MAX_DOWNLOAD_TASKS before
 * starting or resuming; entries that find the list full wait in a queue. One listener turns every
 * library callback into an updated DownloadEntry sent through DownloadDataChanger, and after a
 * task pauses, completes or fails it drops that task and pulls the next waiting entry. onCreate
 * initializes the data changer, repairs entries whose temp file vanished and restarts recoverable
 * ones.
 */
package com.quatator.apiclouds.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.quatator.apiclouds.downloader.DownloaderManager;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.constants.Constants;
import com.quatator.apiclouds.downloader.constants.KEYConstants;
import com.quatator.apiclouds.downloader.database.dao.DownloadEntryDao;
import com.quatator.apiclouds.downloader.notify.DownloadDataChanger;
import com.quatator.apiclouds.downloader.utils.TraceUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloaderService extends Service {
    /**
     * Built in onCreate around the shared listener, so every task started through it reports to
     * that one listener; each start hands it the whole mBaseDownloadTasks list again.
     */
    private FileDownloadQueueSet mFileDownloadQueueSet;
    /**
     * The Dids that cancelDownload marks just before it pauses their running task. The paused()
     * callback of such a task clears its mark and reports "canceled" instead of "paused".
     */
    private final Set<String> mCancelTaskDids = new HashSet<>();
    /**
     * Entries that could not get a task because the live list was full; checkNext takes them out
     * one at a time, in the order they were offered. Removal and lookup rely on DownloadEntry's
     * equals.
     */
    private final Queue<DownloadEntry> mDownloadEntryQueue = new LinkedBlockingQueue<>();
    /**
     * Tasks currently handed to the queue set, matched to entries by comparing the task tag's text
     * with the entry's Did. paused, completed and error remove their task here, which frees a slot
     * for checkNext.
     */
    private final List<BaseDownloadTask> mBaseDownloadTasks = new LinkedList<>();
    /**
     * Each callback looks up the stored entry by the task's tag. When the lookup returns null, it
     * builds a fresh entry from the task's id, url, path and file name, so a notification is sent
     * even for entries the store does not know.
     */
    private final FileDownloadLargeFileListener mFileDownloadLargeFileListener
            = new FileDownloadLargeFileListener() {
        @Override
        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            // Only lengths and the waiting status are updated here; the percent keeps whatever
            // value the stored entry already had.
            DownloadEntry downloadEntry = DownloadDataChanger.getInstance()
                    .queryDownloadEntryByDid(task.getTag().toString());
            if (downloadEntry == null) {
                downloadEntry = new DownloadEntry();
                downloadEntry.setTaskId(task.getId());
                downloadEntry.setDid(task.getTag().toString());
                downloadEntry.setUrl(task.getUrl());
                downloadEntry.setPath(task.getPath());
                downloadEntry.setName(task.getFilename());
            }
            downloadEntry.setCurrentLength(soFarBytes);
            downloadEntry.setTotalLength(totalBytes);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_WAITING);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
        }

        @Override
        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            float percent = 0;
            // A percent is computed only when some bytes have arrived and the total is larger.
            // Otherwise it stays 0, and that includes an unknown or equal total. For example, 512
            // of 2048 bytes gives "25.00", parsed to 25.0; the decimal point is the same in every
            // locale, so the text always parses.
            if (soFarBytes > 0 && totalBytes > soFarBytes) {
                String percentText = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT))
                        .format(soFarBytes * 100.0f / totalBytes);
                percent = Float.parseFloat(percentText);
            }

            DownloadEntry downloadEntry = DownloadDataChanger.getInstance()
                    .queryDownloadEntryByDid(task.getTag().toString());
            if (downloadEntry == null) {
                downloadEntry = new DownloadEntry();
                downloadEntry.setTaskId(task.getId());
                downloadEntry.setDid(task.getTag().toString());
                downloadEntry.setUrl(task.getUrl());
                downloadEntry.setPath(task.getPath());
                downloadEntry.setName(task.getFilename());
            }
            downloadEntry.setCurrentLength(soFarBytes);
            downloadEntry.setTotalLength(totalBytes);
            downloadEntry.setPercent(percent);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_DOWNLOADING);

            // The temp path is derived from the target path, so a missing temp file together with
            // a missing target means the partial data is gone.
            String tempPath = FileDownloadUtils.getTempPath(downloadEntry.getPath());
            // The check runs on every progress callback, so deleting the temp file mid-download
            // leads to a pause and then a "paused" callback that reports "file_unexists". A progress
            // message handled after the temp file was already renamed to the file (the download has
            // finished) must not pause the task, or its completion is lost.
            if (!new File(tempPath).exists() && !new File(downloadEntry.getPath()).exists()) {
                // 如果下载过程中临时文件被删除了，则暂停下载
                pauseDownload(downloadEntry);
            }

            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
        }

        @Override
        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
            TraceUtils.e(task.getTag() + " is paused");

            // Same percent rule as in progress; for example, 300 of 1200 bytes formats to "25.00"
            // and parses to 25.0.
            float percent = 0;
            if (soFarBytes > 0 && totalBytes > soFarBytes) {
                String percentText = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT))
                        .format(soFarBytes * 100.0f / totalBytes);
                percent = Float.parseFloat(percentText);
            }

            DownloadEntry downloadEntry = DownloadDataChanger.getInstance()
                    .queryDownloadEntryByDid(task.getTag().toString());
            if (downloadEntry == null) {
                downloadEntry = new DownloadEntry();
                downloadEntry.setTaskId(task.getId());
                downloadEntry.setDid(task.getTag().toString());
                downloadEntry.setUrl(task.getUrl());
                downloadEntry.setPath(task.getPath());
                downloadEntry.setName(task.getFilename());
            }
            downloadEntry.setCurrentLength(soFarBytes);
            downloadEntry.setTotalLength(totalBytes);
            downloadEntry.setPercent(percent);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_PAUSED);

            // Status is set in order: paused, then file_unexists if the temp file is gone, then
            // canceled if cancelDownload marked this Did, so a cancel always wins over the other
            // two.
            String tempPath = FileDownloadUtils.getTempPath(downloadEntry.getPath());
            if (!new File(tempPath).exists()) {
                // 如果下载过程中临时文件被删除了，则视为文件不存在
                downloadEntry.setStatus(Constants.DOWNLOAD_STATE_FILE_UNEXISTS);
            }

            // Set.remove returns true only when the mark was present, so the mark is used up by
            // the first paused callback and a later pause reports normally.
            if (mCancelTaskDids.remove(task.getTag().toString())) {
                downloadEntry.setStatus(Constants.DOWNLOAD_STATE_CANCELED);
            }

            // The task must leave the list before checkNext, or resumeDownload would still see a
            // full list and put the next entry back into the queue.
            mBaseDownloadTasks.remove(task);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
            checkNext();
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Lengths come from the task's large-file counters rather than from callback
            // arguments, and the percent is forced to 100 whatever they hold.
            long currentLength = task.getLargeFileSoFarBytes();
            long totalLength = task.getLargeFileTotalBytes();

            DownloadEntry downloadEntry = DownloadDataChanger.getInstance()
                    .queryDownloadEntryByDid(task.getTag().toString());
            if (downloadEntry == null) {
                downloadEntry = new DownloadEntry();
                downloadEntry.setTaskId(task.getId());
                downloadEntry.setDid(task.getTag().toString());
                downloadEntry.setUrl(task.getUrl());
                downloadEntry.setPath(task.getPath());
                downloadEntry.setName(task.getFilename());
            }
            downloadEntry.setCurrentLength(currentLength);
            downloadEntry.setTotalLength(totalLength);
            downloadEntry.setPercent(100);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_COMPLETED);

            mBaseDownloadTasks.remove(task);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
            checkNext();
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            // Only logs and shows the same "already in list" toast that startDownload uses; no
            // entry status changes.
            TraceUtils.d(task.getTag() + " warn");
            Toast.makeText(DownloaderService.this,
                    "当前任务已在下载列表中", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            TraceUtils.e(task.getTag() + " error" + e.getMessage());

            // For example, a failure at 1500 of 3000 bytes stores "50.00", so 50.0, as the percent
            // with the failed status.
            long currentLength = task.getLargeFileSoFarBytes();
            long totalLength = task.getLargeFileTotalBytes();
            float percent = 0;
            if (currentLength > 0 && totalLength > currentLength) {
                String percentText = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT))
                        .format(currentLength * 100.0f / totalLength);
                percent = Float.parseFloat(percentText);
            }

            DownloadEntry downloadEntry = DownloadDataChanger.getInstance()
                    .queryDownloadEntryByDid(task.getTag().toString());
            if (downloadEntry == null) {
                downloadEntry = new DownloadEntry();
                downloadEntry.setTaskId(task.getId());
                downloadEntry.setDid(task.getTag().toString());
                downloadEntry.setUrl(task.getUrl());
                downloadEntry.setPath(task.getPath());
                downloadEntry.setName(task.getFilename());
            }
            downloadEntry.setCurrentLength(currentLength);
            downloadEntry.setTotalLength(totalLength);
            downloadEntry.setPercent(percent);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_FAILED);

            mBaseDownloadTasks.remove(task);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
            checkNext();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the recovery loop below, because resumeDownload and pauseDownload use it
        // straight away.
        mFileDownloadQueueSet = new FileDownloadQueueSet(mFileDownloadLargeFileListener);

        // The data changer must be initialized here, before any callback or recovery step queries
        // or notifies through it.
        DownloadEntryDao downloadEntryDao = DownloadDataChanger
                .getInstance().initDownloadDataChanger(getApplicationContext());

        // 直接查询所有的下载
        List<DownloadEntry> downloadEntries = downloadEntryDao.queryAll();
        if (downloadEntries != null && downloadEntries.size() > 0) {
            for (DownloadEntry downloadEntry : downloadEntries) {
                if (downloadEntry != null) {
                    // An entry stored as downloading whose temp file no longer exists is reset,
                    // marked file_unexists and written back, so it will not be treated as a
                    // half-finished download.
                    if (Constants.DOWNLOAD_STATE_DOWNLOADING.equals(downloadEntry.getStatus())) {
                        String tempPath = FileDownloadUtils
                                .getTempPath(downloadEntry.getPath());
                        if (!new File(tempPath).exists()) {
                            downloadEntry.reset();
                            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_FILE_UNEXISTS);
                            downloadEntryDao.update(downloadEntry);
                        }
                    }

                    // Every stored entry is announced once, repaired or not, so observers see the
                    // full list at start-up.
                    DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
                }
            }
        }

        //恢复上次下载任务
        List<DownloadEntry> pendingEntries = DownloadDataChanger.getInstance()
                .queryAllRecoverableDownloadEntries();
        if (pendingEntries != null && pendingEntries.size() > 0) {
            for (DownloadEntry downloadEntry : pendingEntries) {
                if (downloadEntry != null) {
                    switch (downloadEntry.getStatus()) {
                        case Constants.DOWNLOAD_STATE_WAITING:
                        case Constants.DOWNLOAD_STATE_DOWNLOADING:
                            resumeDownload(downloadEntry);
                            break;
                        // A paused entry gets a task that is started and then paused at once. If
                        // the list was full, resumeDownload queues it instead, and pauseDownload
                        // then takes it back out and marks it paused without a task.
                        case Constants.DOWNLOAD_STATE_PAUSED:
                            resumeDownload(downloadEntry);
                            pauseDownload(downloadEntry);
                            break;
                        default:
                            // Any other recoverable status is only re-announced; no task is made
                            // for it.
                            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing action gives -1 and does nothing. A missing entry extra is replaced by an empty
        // DownloadEntry. A restart of the sticky service brings no intent: onCreate has already
        // recovered the tasks.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int downloadAction = intent.getIntExtra(KEYConstants.KEY_DOWNLOAD_ACTION, -1);
        DownloadEntry downloadEntry;
        Serializable serializable = intent.getSerializableExtra(KEYConstants.KEY_DOWNLOAD_ENTRY);
        if (serializable != null) {
            downloadEntry = (DownloadEntry) serializable;
        } else {
            downloadEntry = new DownloadEntry();
        }

        // An action that matches none of the cases, including -1, falls through and only returns.
        switch (downloadAction) {
            case KEYConstants.KEY_DOWNLOAD_ACTION_ADD:
                startDownload(downloadEntry);
                break;
            case KEYConstants.KEY_DOWNLOAD_ACTION_PAUSE:
                pauseDownload(downloadEntry);
                break;
            case KEYConstants.KEY_DOWNLOAD_ACTION_RESUME:
                resumeDownload(downloadEntry);
                break;
            case KEYConstants.KEY_DOWNLOAD_ACTION_CANCELED:
                cancelDownload(downloadEntry);
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDownload(DownloadEntry downloadEntry) {
        // A duplicate is detected by URL, not by Did; the toast is shown and no task or queue
        // entry is made.
        DownloadEntry queryEntry = DownloaderManager.getInstance()
                .queryDownloadEntryByUrl(downloadEntry.getUrl());
        if (queryEntry != null) {
            Toast.makeText(DownloaderService.this,
                    "当前任务已在下载列表中", Toast.LENGTH_LONG).show();
            return;
        }

        //创建分配任务
        BaseDownloadTask task = FileDownloader.getImpl().create(downloadEntry.getUrl())
                .setTag(downloadEntry.getDid())
                .setPath(downloadEntry.getPath(), false)
                .setMinIntervalUpdateSpeed(1000);

        // Below the limit, the task joins the list and the queue set is restarted over the whole
        // list with up to 20 automatic retries; at the limit, the entry waits and observers are
        // told it is waiting.
        if (mBaseDownloadTasks.size() < Constants.MAX_DOWNLOAD_TASKS) {
            //添加任务并开始下载
            if (task != null) {
                mBaseDownloadTasks.add(task);
                mFileDownloadQueueSet.setAutoRetryTimes(20).downloadSequentially(mBaseDownloadTasks).start();
            }
        } else {
            mDownloadEntryQueue.offer(downloadEntry);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_WAITING);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
        }
    }

    private void pauseDownload(DownloadEntry downloadEntry) {
        // A waiting entry leaves the queue and is paused as it is, with no task, so checkNext
        // does not start it later and no task beyond the three live ones is made.
        if (mDownloadEntryQueue.remove(downloadEntry)) {
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_PAUSED);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
            return;
        }
        // A running task is found by Did; the first match wins.
        BaseDownloadTask downloadTask = null;

        for (int i = 0; i < mBaseDownloadTasks.size(); i++) {
            BaseDownloadTask baseDownloadTask = mBaseDownloadTasks.get(i);
            if (baseDownloadTask.getTag().toString().equals(downloadEntry.getDid())) {
                downloadTask = baseDownloadTask;
                break;
            }
        }

        // With no live task and no queued entry, a task is created and started only so that it can
        // be paused, which makes the paused callback report the entry's state and call checkNext.
        // This path does not check the task limit.
        if (downloadTask == null) {
            downloadTask = FileDownloader.getImpl().create(downloadEntry.getUrl())
                    .setTag(downloadEntry.getDid())
                    .setPath(downloadEntry.getPath())
                    .setMinIntervalUpdateSpeed(1000);

            //添加任务并开始下载
            mBaseDownloadTasks.add(downloadTask);
            mFileDownloadQueueSet.setAutoRetryTimes(20)
                    .downloadSequentially(mBaseDownloadTasks).start();
        }

        //暂停当前任务
        downloadTask.pause();
    }

    private void resumeDownload(DownloadEntry downloadEntry) {
        //创建分配任务
        BaseDownloadTask task = FileDownloader.getImpl().create(downloadEntry.getUrl())
                .setTag(downloadEntry.getDid())
                .setPath(downloadEntry.getPath())
                .setMinIntervalUpdateSpeed(1000);

        //将当前任务添加到下载队列
        if (mBaseDownloadTasks.size() < Constants.MAX_DOWNLOAD_TASKS) {
            //添加任务并开始下载
            if (task != null) {
                mBaseDownloadTasks.add(task);
                mFileDownloadQueueSet.setAutoRetryTimes(20).downloadSequentially(mBaseDownloadTasks).start();
            }
        } else {
            mDownloadEntryQueue.offer(downloadEntry);
            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_WAITING);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
        }
    }

    private void cancelDownload(DownloadEntry downloadEntry) {
        //从下载队列中移除（正在下载，等待中）
        if (mDownloadEntryQueue.contains(downloadEntry)) { //等待中的任务
            mDownloadEntryQueue.remove(downloadEntry);

            downloadEntry.setStatus(Constants.DOWNLOAD_STATE_CANCELED);
            DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
        } else { // 下载中 完成 失败 暂停
            BaseDownloadTask downloadTask = null;

            int position = -1;
            // position stays -1 when no live task carries this Did.
            for (int i = 0; i < mBaseDownloadTasks.size(); i++) {
                BaseDownloadTask baseDownloadTask = mBaseDownloadTasks.get(i);
                if (baseDownloadTask.getTag().toString().equals(downloadEntry.getDid())) {
                    downloadTask = baseDownloadTask;
                    position = i;
                    break;
                }
            }

            // In these states no task is expected to be running, so the entry is announced as
            // canceled directly and a task found in the list, if any, is left alone.
            if (Constants.DOWNLOAD_STATE_COMPLETED.equals(downloadEntry.getStatus())
                    || Constants.DOWNLOAD_STATE_FAILED.equals(downloadEntry.getStatus())
                    || Constants.DOWNLOAD_STATE_PAUSED.equals(downloadEntry.getStatus())
                    || Constants.DOWNLOAD_STATE_FILE_UNEXISTS.equals(downloadEntry.getStatus())) {

                downloadEntry.setStatus(Constants.DOWNLOAD_STATE_CANCELED);
                DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
            } else {
                // A running task is paused with its Did marked, so its paused() callback marks
                // it "canceled" and then calls checkNext.
                if (position != -1) {
                    mCancelTaskDids.add(downloadEntry.getDid());
                    downloadTask.pause();//pause()->paused()
                } else {
                    // A downloading or waiting entry without a live task cannot get a paused
                    // callback, so it is announced as canceled here.
                    downloadEntry.setStatus(Constants.DOWNLOAD_STATE_CANCELED);
                    DownloadDataChanger.getInstance().notifyStatusUpdated(downloadEntry);
                }
            }
        }
    }

    /**
     * Starts at most one waiting entry per finished, paused or failed task; on an empty queue poll
     * returns null and nothing happens.
     */
    private void checkNext() {
        DownloadEntry downloadEntry = mDownloadEntryQueue.poll();
        if (downloadEntry != null) {
            resumeDownload(downloadEntry);
        }
    }
}
