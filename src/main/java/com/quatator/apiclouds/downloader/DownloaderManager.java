/*
 * Acts as a process-wide facade that turns download commands into intents for DownloaderService,
 * each carrying an action constant and the DownloadEntry, and passes observer registration and
 * entry queries to the DownloadDataChanger singleton. initDownloader has to run once before any
 * command method, because every command builds its intent from the context it stores. Commands
 * only queue work with the service and return at once; state changes come back through watchers
 * added with addObserver.
 */
package com.quatator.apiclouds.downloader;

import android.content.Context;
import android.content.Intent;

import com.liulishuo.filedownloader.FileDownloader;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.constants.KEYConstants;
import com.quatator.apiclouds.downloader.notify.DownloadDataChanger;
import com.quatator.apiclouds.downloader.notify.DownloadDataWatcher;
import com.quatator.apiclouds.downloader.service.DownloaderService;
import com.quatator.apiclouds.downloader.utils.TraceUtils;

import java.io.File;
import java.util.List;

public class DownloaderManager {

    /**
     * Application context stored by initDownloader; it stays null until then, and every command
     * method builds its intent from it.
     */
    private Context mContext = null;
    private static DownloaderManager mInstance = null;

    private DownloaderManager() {}

    /**
     * Synchronized so that two threads making the first call still share one instance; later calls
     * return the cached object.
     */
    public static synchronized DownloaderManager getInstance(){
        if(mInstance == null){
            mInstance = new DownloaderManager();
        }
        return mInstance;
    }

    /**
     * Sets up the FileDownloader library and starts the service once with no extras, before any
     * add, pause, resume or cancel intent is sent.
     */
    public void initDownloader(Context appContext){
        mContext = appContext;
        FileDownloader.setup(appContext);
        FileDownloader.enableAvoidDropFrame();
        mContext.startService(new Intent(mContext,DownloaderService.class));
    }

    public void addObserver(DownloadDataWatcher watcher){
        DownloadDataChanger.getInstance().addObserver(watcher);
    }

    public void removeObserver(DownloadDataWatcher watcher){
        DownloadDataChanger.getInstance().deleteObserver(watcher);
    }

    //开始下载
    public void startDownload(DownloadEntry entry){

        //从文件路径中去掉文件名，得到所在文件夹
        String folderPath = entry.getPath().replace("/"+entry.getName(),"");

        // folderPath is the entry path with every occurrence of "/"+name removed, so
        // "/sdcard/dl/a.zip" with name "a.zip" gives "/sdcard/dl".
        File folder = new File(folderPath);
        // A failed mkdirs is only logged; the add intent below is still sent either way.
        if(!folder.exists()){
            if (folder.mkdirs()){
                TraceUtils.d("创建成功");
            }else {
                TraceUtils.e("创建失败");
            }
        }

        // The service reads the action and the entry from these two extras; pause, resume and
        // cancel build the same intent and differ only in the action constant.
        Intent intent = new Intent(mContext,DownloaderService.class);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ACTION, KEYConstants.KEY_DOWNLOAD_ACTION_ADD);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ENTRY, entry);

        mContext.startService(intent);
    }

    //暂停下载
    public void pauseDownload(DownloadEntry entry){

        Intent intent = new Intent(mContext,DownloaderService.class);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ACTION, KEYConstants.KEY_DOWNLOAD_ACTION_PAUSE);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ENTRY, entry);

        mContext.startService(intent);
    }

    //恢复下载
    public void resumeDownload(DownloadEntry entry){
        Intent intent = new Intent(mContext,DownloaderService.class);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ACTION, KEYConstants.KEY_DOWNLOAD_ACTION_RESUME);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ENTRY, entry);

        mContext.startService(intent);
    }

    //删除下载
    public void cancelDownload(DownloadEntry entry){
        Intent intent = new Intent(mContext,DownloaderService.class);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ACTION, KEYConstants.KEY_DOWNLOAD_ACTION_CANCELED);
        intent.putExtra(KEYConstants.KEY_DOWNLOAD_ENTRY, entry);

        mContext.startService(intent);
    }
    
    /**
     * Queries are answered from DownloadDataChanger directly, without going through the service.
     */
    public List<DownloadEntry> queryAllRecoverableEntries(){
        return DownloadDataChanger.getInstance().queryAllRecoverableDownloadEntries();
    }

    public DownloadEntry queryDownloadEntryByDid(String did){
        return DownloadDataChanger.getInstance().queryDownloadEntryByDid(did);
    }

    public DownloadEntry queryDownloadEntryByUrl(String url){
        return DownloadDataChanger.getInstance().queryDownloadEntryByUrl(url);
    }
}
