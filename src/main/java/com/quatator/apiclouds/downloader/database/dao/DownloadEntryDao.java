/*
 * Wraps the ORMLite DAO for DownloadEntry rows, finding rows through their did column. Every
 * method catches SQLException and prints it, so a failure comes back as a no-op, false or null
 * rather than an exception. If the DAO lookup in the constructor fails, the field stays null and
 * later calls throw NullPointerException.
 */
package com.quatator.apiclouds.downloader.database.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.database.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class DownloadEntryDao {

    private Dao<DownloadEntry, Integer> mDownloadEntryDao = null;

    public DownloadEntryDao(Context context) {
        try {
            mDownloadEntryDao = DatabaseHelper.getInstance(context).getDao(DownloadEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insert(DownloadEntry downloadEntry) {
        try {
            mDownloadEntryDao.create(downloadEntry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only when exactly one row matches did; zero or several matches return false without
     * deleting. Returns true when deleteById removes one row.
     */
    public boolean deleteByDid(String did) {
        try {
            List<DownloadEntry> downloadEntryList = mDownloadEntryDao.queryForEq("did", did);
            if (null == downloadEntryList || downloadEntryList.size() != 1) {
                return false;
            }
            DownloadEntry downloadEntry = downloadEntryList.get(0);
            return mDownloadEntryDao.deleteById(downloadEntry.getId()) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void update(DownloadEntry downloadEntry) {
        try {
            mDownloadEntryDao.update(downloadEntry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * When several rows share the did, the first one returned is used; returns null when nothing
     * matches or the query fails.
     */
    public DownloadEntry queryByDid(String did) {
        try {
            List<DownloadEntry> downloadEntryList = mDownloadEntryDao.queryForEq("did", did);
            if (null != downloadEntryList && downloadEntryList.size() > 0) {
                return downloadEntryList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<DownloadEntry> queryAll() {
        try {
            return mDownloadEntryDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

}
