/*
 * Owns the single connection to the app's SQLite database and the greenDAO session built on it.
 * Each getInstance call checks that the database is open and reopens it when needed, so callers
 * receive a session for the current connection. closeInstance closes the database and helper and
 * drops the singleton.
 */
package com.lantadex.drawing.api;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lantadex.drawing.dao.DaoMaster;
import com.lantadex.drawing.dao.DaoSession;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.CiaoApplication;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getCanonicalName();
    // Singleton
    private static DatabaseManager instance = null;
    // Instance fields
    private final String DB_NAME = "CiaoExY-db";
    private DaoSession session = null;
    public SQLiteDatabase database = null;
    private ContactsOpenHelper helper = null;

    /**
     * ensureOpen runs on every call, not just the first, so a database closed elsewhere is
     * reopened here.
     */
    public static synchronized DatabaseManager getInstance() {
        if(instance == null) {
            instance = new DatabaseManager();
        }
        instance.ensureOpen();
        return instance;
    }

    public synchronized static void closeInstance() {
        if (instance != null) {
            instance.closeDatabase();
        }
        instance = null;
    }

    public static synchronized Boolean isOpen() {
        return instance != null && instance.database != null && instance.database.isOpen();
    }

    /**
     * When opening fails, closes the database and helper and tries once more; a second failure is
     * only printed by openDatabase.
     */
    private void ensureOpen() {
        if (!openDatabase()) {
            if (database != null) {
                database.close();
                database = null;
            }
            if (helper != null) {
                helper.close();
            }
            openDatabase();
        }
    }

    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        if (helper != null) {
            helper.close();
        }
        database = null;
        helper = null;
    }

    /**
     * Opens only when no open database is held, creating a new helper, connection and session
     * together so the session matches the connection. Returns false only on SQLiteException.
     */
    private boolean openDatabase() {
        boolean status = true;
        try {
            if (database == null || !database.isOpen()) {
                helper = new ContactsOpenHelper(CiaoApplication.getAppContext(), this.DB_NAME, null);
                database = helper.getWritableDatabase();
                AppUtils.debugLog(TAG, ">>> Open DB with version: " + database.getVersion());
                DaoMaster daoMaster = new DaoMaster(database);
                session = daoMaster.newSession();

            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Retries the open only when a database object exists without a session; otherwise returns
     * whatever session is held, which can be null.
     */
    public DaoSession getSession() {
        if (session == null && database != null) {
            this.ensureOpen();
        }
        return session;
    }
}
