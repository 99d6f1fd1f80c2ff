package com.quatator.apiclouds.downloader.notify;

import com.quatator.apiclouds.downloader.beans.DownloadEntry;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of DownloadDataChanger: each entry it is notified with goes to notifyUpdate.
 */
public abstract class DownloadDataWatcher implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DownloadEntry) {
            notifyUpdate((DownloadEntry) data);
        }
    }

    protected abstract void notifyUpdate(DownloadEntry entry);
}
