/*
 * Opens the app's greenDAO database and controls schema upgrades, so that an upgrade from version
 * 1 or 2 keeps its tables, while any other old version falls back to the parent helper, which
 * drops and recreates all tables.
 */
package com.lantadex.drawing.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lantadex.drawing.dao.DaoMaster;
import com.lantadex.drawing.utils.AppUtils;

@SuppressWarnings("ALL")
public class ContactsOpenHelper extends DaoMaster.DevOpenHelper {
    private static final String TAG = ContactsOpenHelper.class.getCanonicalName();

    public ContactsOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        AppUtils.debugLog(TAG, "Migrate from: " + oldVersion + " to: "+ newVersion);
        // From version 1, upgradeFromVersion1 runs; version 2 needs no change. Any other older
        // version drops all tables and creates them anew.
        if(db.needUpgrade(newVersion) && (newVersion > oldVersion)) {
            switch (oldVersion) {
                case 1:
                    upgradeFromVersion1(db);
                    break;
                case 2:
                    break;
                default:
                    super.onUpgrade(db, oldVersion, newVersion);
                    break;
            }
        }
    }

    // Migration methods
    private void upgradeFromVersion1(SQLiteDatabase db) {
    }
}
