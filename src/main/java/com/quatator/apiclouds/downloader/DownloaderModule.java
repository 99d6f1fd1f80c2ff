/*
 * Exposes the downloader to a web page as jsmethod_ calls: each one reads its arguments from the
 * module context, builds or looks up a DownloadEntry, passes it to DownloaderManager and replies
 * with a JSON object through success. The page is expected to call initDownloader first, then
 * addDownloaderObserver and refreshDownloadStatus to receive progress. A local copy of the entry
 * list is seeded by queryAllDownloadTasks and patched by each watcher callback, and after every
 * patch the whole list is serialized and pushed to the context saved by refreshDownloadStatus.
 */
package com.quatator.apiclouds.downloader;

import com.google.gson.Gson;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.constants.Constants;
import com.quatator.apiclouds.downloader.database.dao.DownloadEntryDao;
import com.quatator.apiclouds.downloader.notify.DownloadDataWatcher;
import com.quatator.apiclouds.downloader.utils.TraceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderModule extends UZModule {

    private final Gson mGson = new Gson();
    /**
     * Local copy of the entries shown to the page; indexOf and remove find items through
     * DownloadEntry's equals.
     */
    private final List<DownloadEntry> mDownloadEntries = new ArrayList<>();
    private DownloadEntryDao mDownloadEntryDao;

    /**
     * Context saved by refreshDownloadStatus; while it is null, updates still change
     * mDownloadEntries but nothing is sent to the page.
     */
    private UZModuleContext mUzModuleContext;
    /**
     * The same watcher instance is added and removed, so removeDownloaderObserver detaches exactly
     * what addDownloaderObserver attached.
     */
    private final DownloadDataWatcher mDownloadDataWatcher = new DownloadDataWatcher() {
        @Override
        protected void notifyUpdate(DownloadEntry entry) {
            DownloaderModule.this.notifyDataSetChanged(entry);
        }
    };

    public DownloaderModule(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_initDownloader(UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        DownloaderManager.getInstance().initDownloader(moduleContext.getContext());
        try {
            jsonObject.putOpt("initDownloader", "initDownloader msg: 初始化成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject);
    }

    /**
     * Sends no reply to the page; registration happens without any result callback.
     */
    public void jsmethod_addDownloaderObserver(UZModuleContext moduleContext) {
        DownloaderManager.getInstance().addObserver(mDownloadDataWatcher);
    }

    public void jsmethod_removeDownloaderObserver(UZModuleContext moduleContext) {
        DownloaderManager.getInstance().removeObserver(mDownloadDataWatcher);
    }

    /**
     * Does no work and always replies with an empty object.
     */
    @Deprecated
    public void jsmethod_recoverOldDownloadTask(UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        moduleContext.success(jsonObject);
    }

    public void jsmethod_addNewDownloadTask(UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        String filePath = moduleContext.optString("path");
        String fileName = moduleContext.optString("name");

        // The null checks here and below treat a null option as not given. A missing url only logs
        // and returns, so the page gets no success reply.
        if (url == null) {
            TraceUtils.e("下载地址不能为空");
            return;
        }

        //如果没有路径，下载到默认路径
        if (filePath == null){
            // Default folder is "downloader" under the app's external cache directory.
            filePath =  moduleContext.getContext().getExternalCacheDir()+ File.separator+"downloader";
        }

        File folder = new File(filePath);
        if(!folder.exists()){
            if (folder.mkdirs()){
                TraceUtils.d("文件夹创建成功");
            }else {
                TraceUtils.e("文件夹创建失败");
            }
        }

        //如果没有名字，下载到默认名字
        if (fileName == null){
            fileName = url.substring(url.lastIndexOf("/")+1);
        }

        DownloadEntry entry = new DownloadEntry();
        // The id is a random UUID with its dashes removed (32 hex characters); pause, resume and
        // cancel find the entry again by this value.
        entry.setDid(UUID.randomUUID().toString().replace("-",""));
        entry.setUrl(url);
        // Adds a separator only when needed: "/x/dl/" and "/x/dl" both give "/x/dl/a.zip".
        // DownloaderManager later strips "/"+name from this path to get the folder back.
        entry.setPath(filePath.endsWith(File.separator) ? filePath + fileName : filePath + File.separator + fileName);
        entry.setName(fileName);

        DownloaderManager.getInstance().startDownload(entry);

        JSONObject jsonObject = new JSONObject();
        moduleContext.success(jsonObject);
    }

    /**
     * An unknown did skips the pause and still replies with an empty object. Resume and cancel
     * follow the same pattern.
     */
    public void jsmethod_pauseDownloadTask(UZModuleContext moduleContext) {
        String did = moduleContext.optString("did");
        DownloadEntry downloadEntry = DownloaderManager.getInstance().queryDownloadEntryByDid(did);
        JSONObject jsonObject = new JSONObject();
        if (downloadEntry != null) {
            DownloaderManager.getInstance().pauseDownload(downloadEntry);
            try {
                jsonObject.putOpt("pauseDownloadTask", mGson.toJson(downloadEntry));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        moduleContext.success(jsonObject);
    }

    public void jsmethod_resumeDownloadTask(UZModuleContext moduleContext) {
        String did = moduleContext.optString("did");
        DownloadEntry downloadEntry = DownloaderManager.getInstance().queryDownloadEntryByDid(did);
        JSONObject jsonObject = new JSONObject();
        if (downloadEntry != null) {
            DownloaderManager.getInstance().resumeDownload(downloadEntry);
            try {
                jsonObject.putOpt("resumeDownloadTask", mGson.toJson(downloadEntry));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        moduleContext.success(jsonObject);
    }

    public void jsmethod_cancelDownloadTask(UZModuleContext moduleContext) {
        String did = moduleContext.optString("did");
        DownloadEntry downloadEntry = DownloaderManager.getInstance().queryDownloadEntryByDid(did);
        JSONObject jsonObject = new JSONObject();
        if (downloadEntry != null) {
            try {
                DownloaderManager.getInstance().cancelDownload(downloadEntry);
                jsonObject.putOpt("cancelDownloadTask", mGson.toJson(downloadEntry));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        moduleContext.success(jsonObject);
    }

    /**
     * Replaces the local list with the recoverable entries. The reply's "downloadEntries" value is
     * a JSON string made by Gson, not a nested array, and it is "[]" when nothing is found.
     */
    public void jsmethod_queryAllDownloadTasks(UZModuleContext moduleContext) {
        List<DownloadEntry> downloadEntries = DownloaderManager.getInstance().queryAllRecoverableEntries();
        JSONObject jsonObject = new JSONObject();
        try {
            mDownloadEntries.clear();
            if (downloadEntries != null && downloadEntries.size() > 0) {
                mDownloadEntries.addAll(downloadEntries);
                jsonObject.put("downloadEntries", mGson.toJson(mDownloadEntries));
            } else {
                jsonObject.put("downloadEntries", mGson.toJson(new ArrayList<>()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject);
    }

    public void jsmethod_refreshDownloadStatus(UZModuleContext moduleContext) {
        // Only stores the context; each later watcher update is delivered through it.
        mUzModuleContext = moduleContext;
    }

    /**
     * Merges one changed entry into mDownloadEntries. A canceled entry is removed. Any other entry
     * replaces the equal entry at the same position, or is appended if there is none. For example,
     * with [A, B], an update B' equal to B gives [A, B'], and a new C then gives [A, B', C].
     */
    private void notifyDataSetChanged(DownloadEntry dataSet) {
        if (dataSet != null) {
            int index = mDownloadEntries.indexOf(dataSet);
            TraceUtils.e("index: " + index);
            if (Constants.DOWNLOAD_STATE_CANCELED.equals(dataSet.getStatus())) {
                if (index != -1) {
                    mDownloadEntries.remove(index);
                } else {
                    mDownloadEntries.remove(dataSet);
                }
            } else {
                if (index != -1) {
                    mDownloadEntries.remove(index);
                    mDownloadEntries.add(index, dataSet);
                } else {
                    mDownloadEntries.add(dataSet);
                }
            }
            // The whole list is serialized on every update, so the page always receives a full
            // snapshot rather than a single entry.
            JSONObject jsonObject = new JSONObject();
            try {
                if (mDownloadEntries.size() > 0) {
                    jsonObject.putOpt("downloadEntries", mGson.toJson(mDownloadEntries));
                } else {
                    jsonObject.putOpt("downloadEntries", mGson.toJson(new ArrayList<>()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mUzModuleContext != null) {
                // The false argument is passed on every push through the same saved context.
                mUzModuleContext.success(jsonObject, false);
            }
        }
    }
}
