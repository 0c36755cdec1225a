// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one database of the app. initialize() is called by com.activeandroid.app.Application;
 * calling it again (a new Application, as in tests) closes the previous database first.
 */
public final class ActiveAndroid {

    private static SQLiteOpenHelper helper;
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        // ActiveAndroid itself ignores a repeated initialize, whereas here the open database is
        // closed and opened again.
        dispose();
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        helper = new SQLiteOpenHelper(appContext, "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created lazily, on the first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
                if (!db.isReadOnly()) {
                    db.execSQL("PRAGMA foreign_keys=ON");
                }
            }
        };
        database = helper.getWritableDatabase();
    }

    public static synchronized void dispose() {
        TableInfo.forgetCreatedTables();
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid is not initialised: the Application must extend com.activeandroid.app.Application");
        }
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        // A rolled-back transaction may have rolled back a CREATE TABLE too, so the tables are
        // checked again (CREATE TABLE IF NOT EXISTS) on their next use.
        try {
            getDatabase().endTransaction();
        } finally {
            TableInfo.forgetCreatedTables();
        }
    }
}
