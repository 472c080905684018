/*
 * Opens the app's SQLite database of discovered components and creates its one component table;
 * any version change drops and rebuilds that table.
 */
package com.dalvivik.android.smarthome.protocol.hdl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ComponentDatabaseHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "components-hdl.db";

    public ComponentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique key is network name, subnet, device and type, not the MAC. With ON CONFLICT
        // REPLACE, a second insert with the same four values deletes the old row, so the new row
        // gets a new _id and loses any hidden flag or sort order not given again.
        db.execSQL("" +
                "CREATE TABLE component (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "wifi_name TEXT," +
                "wifi_mac TEXT," +
                "subnet_id TEXT," +
                "device_id TEXT," +
                "device_type TEXT," +
                "device_group TEXT," +
                "remark TEXT," +
                "sort_order INTEGER," +
                "hidden BOOLEAN DEFAULT 0," +
                "UNIQUE (wifi_name,subnet_id,device_id,device_type) ON CONFLICT REPLACE" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, from any old version, throws away every stored row, so components have to
        // be found again after the version is raised.
        db.execSQL("DROP TABLE IF EXISTS component");
        onCreate(db);
    }

}
