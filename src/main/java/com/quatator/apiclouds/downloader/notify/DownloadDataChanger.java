/*
 * Acts as a singleton Observable that keeps the database and an in-memory map of download entries
 * keyed by did in step, then notifies observers with each changed entry. initDownloadDataChanger
 * must be called with a Context before anything is stored. Until then, notifyStatusUpdated skips
 * the database and the map but still notifies. A canceled status clears the library's task state,
 * removes the map entry and the database row, and deletes the files. Any other status inserts or
 * updates both the row and the map entry. queryAllRecoverableDownloadEntries checks the files on
 * disk and marks entries whose files are gone.
 */
package com.quatator.apiclouds.downloader.notify;

import android.content.Context;
import android.os.Build;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.constants.Constants;
import com.quatator.apiclouds.downloader.database.dao.DownloadEntryDao;
import com.quatator.apiclouds.downloader.utils.TraceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class DownloadDataChanger extends Observable {

    private static DownloadDataChanger mInstance = null;

    private DownloadEntryDao mDownloadEntryDao = null;

    private final Map<String, DownloadEntry> mOperatedDownloadEntries = new LinkedHashMap<>();

    private DownloadDataChanger() {
    }

    public static synchronized DownloadDataChanger getInstance() {
        if (null == mInstance) {
            mInstance = new DownloadDataChanger();
        }

        return mInstance;
    }

    public DownloadEntryDao initDownloadDataChanger(Context context) {
        mDownloadEntryDao = new DownloadEntryDao(context);
        return mDownloadEntryDao;
    }

    public void notifyStatusUpdated(DownloadEntry de) {

        if (null != mDownloadEntryDao) {
            // Looked up before branching on status, so both branches know whether a row already
            // exists.
            DownloadEntry queryDe = mDownloadEntryDao.queryByDid(de.getDid());
            // 取消下载
            if (Constants.DOWNLOAD_STATE_CANCELED.equals(de.getStatus())) {

                String path = de.getPath();

                // Clears the download library's stored state for this task id and target path.
                FileDownloader.getImpl().clear(de.getTaskId(), path);

                // 从当前操作的任务列表中移除
                mOperatedDownloadEntries.remove(de.getDid());

                // 数据库记录存在，则需要进行删除
                if (null != queryDe) {
                    mDownloadEntryDao.deleteByDid(de.getDid());
                }

                deleteFileOnCanceled(de);
            } else {

                if (Constants.DOWNLOAD_STATE_FILE_UNEXISTS.equals(de.getStatus())) {
                    // reset() runs before the save, so the stored row holds the reset fields.
                    de.reset();
                }

                // Works as an upsert: a new did is inserted, and an existing one is updated in
                // place.
                if (null == queryDe) {
                    mDownloadEntryDao.insert(de);
                } else {
                    mDownloadEntryDao.update(de);
                }

                if (!mOperatedDownloadEntries.containsKey(de.getDid())) {
                    mOperatedDownloadEntries.put(de.getDid(), de);
                } else {
                    // On API 24 and later, replace keeps the entry's position in iteration order;
                    // on older versions, remove-then-put moves it to the end.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mOperatedDownloadEntries.replace(de.getDid(), de);
                    } else {
                        mOperatedDownloadEntries.remove(de.getDid());
                        mOperatedDownloadEntries.put(de.getDid(), de);
                    }
                }
            }
        }
        // setChanged is required, or notifyObservers does nothing; observers receive the entry
        // even when it was canceled or no DAO is set.
        setChanged();
        notifyObservers(de);
    }

    public List<DownloadEntry> queryAllRecoverableDownloadEntries() {
        // 遍历副本，循环中会修改任务列表
        Collection<DownloadEntry> downloadEntries = new ArrayList<>(mOperatedDownloadEntries.values());
        for (DownloadEntry downloadEntry : downloadEntries) {
            // 1.检测完成状态、文件是否存在，如果文件丢失，这将下载状态修改为文件丢失
            if (Constants.DOWNLOAD_STATE_COMPLETED.equals(downloadEntry.getStatus())) {
                String path = downloadEntry.getPath();
                File file = new File(path);
                // A completed entry whose final file is gone is reset, marked file_unexists,
                // saved, and stored again in the map.
                if (!file.exists()) {
                    downloadEntry.reset();
                    downloadEntry.setStatus(Constants.DOWNLOAD_STATE_FILE_UNEXISTS);
                    mDownloadEntryDao.update(downloadEntry);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mOperatedDownloadEntries.replace(downloadEntry.getDid(), downloadEntry);
                    } else {
                        mOperatedDownloadEntries.remove(downloadEntry.getDid());
                        mOperatedDownloadEntries.put(downloadEntry.getDid(), downloadEntry);
                    }
                }

            }
            // 2.检测暂停、失败状态，对应的临时文件是否存在，如果丢失，则需要更新下载状态
            else if (Constants.DOWNLOAD_STATE_PAUSED.equals(downloadEntry.getStatus()) || Constants.DOWNLOAD_STATE_FAILED.equals(downloadEntry.getStatus())) {
                String path = downloadEntry.getPath();
                // Paused and failed entries are checked through the library's temp path, which is
                // derived from the target path.
                String tempFilePath = FileDownloadUtils.getTempPath(path);
                File file = new File(tempFilePath);
                if (!file.exists()) {
                    downloadEntry.reset();
                    downloadEntry.setStatus(Constants.DOWNLOAD_STATE_FILE_UNEXISTS);
                    mDownloadEntryDao.update(downloadEntry);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mOperatedDownloadEntries.replace(downloadEntry.getDid(), downloadEntry);
                    } else {
                        mOperatedDownloadEntries.remove(downloadEntry.getDid());
                        mOperatedDownloadEntries.put(downloadEntry.getDid(), downloadEntry);
                    }
                }
            }
        }

        // Returns a new list of all entries; entries in other states, such as downloading or
        // waiting, pass through unchecked.
        return new ArrayList<>(mOperatedDownloadEntries.values());
    }

    public DownloadEntry queryDownloadEntryByDid(String did) {
        return mOperatedDownloadEntries.get(did);
    }

    /**
     * Scans the map in iteration order and returns the first match. url must be non-null because
     * url.equals is called on it.
     */
    public DownloadEntry queryDownloadEntryByUrl(String url) {
        Collection<DownloadEntry> collection = mOperatedDownloadEntries.values();
        Iterator<DownloadEntry> it = collection.iterator();
        while(it.hasNext()) {
            DownloadEntry entry = it.next();
            if (url.equals(entry.getUrl())) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Deletes both the final file and its temp file when they exist; a failed delete is only
     * logged.
     */
    private void deleteFileOnCanceled(DownloadEntry downloadEntry) {

        String fileName = downloadEntry.getPath();
        String tempFileName = FileDownloadUtils.getTempPath(fileName);

        File finalFile = new File(fileName);
        if (finalFile.exists()) {
            if (finalFile.delete()) {
                TraceUtils.d("删除文件成功");
            } else {
                TraceUtils.e("删除文件失败");
            }
        }

        File tempFile = new File(tempFileName);
        if (tempFile.exists()) {
            if (tempFile.delete()) {
                TraceUtils.d("删除临时文件成功");
            } else {
                TraceUtils.e("删除临时文件失败");
            }
        }

    }

}
