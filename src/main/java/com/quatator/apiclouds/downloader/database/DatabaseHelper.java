/*
 * Opens an ORMLite-managed SQLite database under the app cache directory and hands out one shared
 * helper instance. getInstance builds the db folder path and creates the folder before
 * constructing the helper, because the constructor reads that static path. DAOs come from getDao,
 * which caches them by class simple name. onCreate creates the DownloadEntry table, and onUpgrade
 * drops and recreates it, so a version bump discards the stored rows.
 */
package com.quatator.apiclouds.downloader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quatator.apiclouds.downloader.beans.DownloadEntry;
import com.quatator.apiclouds.downloader.constants.Constants;
import com.quatator.apiclouds.downloader.utils.TraceUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "quatator-dwnloader.db";

    /**
     * Keyed by simple class name, so every lookup after the first for a class returns the same DAO
     * object.
     */
    private final Map<String, Dao> mDaos = new HashMap();

    /**
     * Set by getInstance before construction; the constructor appends DATABASE_NAME to it, giving
     * <cacheDir>/db/quatator-dwnloader.db.
     */
    private static String mDatabasePath;

    private static DatabaseHelper mInstance;

    private DatabaseHelper(Context context) {
        super(context, mDatabasePath + DATABASE_NAME, null, Constants.DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {

        // Recomputed on every call, but only the first call's value reaches the constructor
        // because the instance is created once.
        mDatabasePath = context.getCacheDir() + File.separator + "db" + File.separator;

        File databaseFile = new File(mDatabasePath);
        // The mkdirs result is only logged; a failure does not stop the helper from being created.
        if (!databaseFile.exists()) {
            if (databaseFile.mkdirs()) {
                TraceUtils.d("成功");
            } else {
                TraceUtils.d("失败");
            }
        }

        // The first call creates the helper, and later calls return it whatever context they pass.
        if (null == mInstance) {
            mInstance = new DatabaseHelper(context);
        }

        return mInstance;

    }

    @Override
    public Dao getDao(Class clazz) throws SQLException {
        String daoName = clazz.getSimpleName();

        Dao dao = mDaos.get(daoName);

        if (null == dao) {
            dao = super.getDao(clazz);
            mDaos.put(daoName, dao);
        }

        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, DownloadEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing false means errors are not ignored; any SQLException is caught below and
            // only printed.
            TableUtils.dropTable(connectionSource, DownloadEntry.class, false);
            TableUtils.createTable(connectionSource, DownloadEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void close() {
        super.close();
    }
}
