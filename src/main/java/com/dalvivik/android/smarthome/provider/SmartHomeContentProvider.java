/*
 * Exposes the SQLite "component" table to other parts of the app through four URI patterns: the
 * full list, a single row by numeric id, the total row count and the count of hidden rows. Insert
 * on the list URI works as an upsert keyed on subnet, device, type and Wi-Fi name. Update writes
 * with the caller's own selection. Query cursors are registered against the request URI, so the
 * notifyChange calls in insert and update can tell open cursors to reload. onCreate must run
 * first, because every operation goes through the helper it creates.
 */
package com.dalvivik.android.smarthome.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import lib.common.util.log.Logger;

import com.dalvivik.android.smarthome.protocol.hdl.database.ComponentDatabaseHelper;

public class SmartHomeContentProvider extends ContentProvider
{
    /**
     * Built once at class load and shared by all calls; the numeric codes added below are what the
     * switches in insert, query and update branch on.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    
    protected ComponentDatabaseHelper dbHelper;
    
    private static final Logger logger = Logger.getLogger(SmartHomeContentProvider.class.getSimpleName(), Log.INFO);
    
    private static UriMatcher buildUriMatcher()
    {
        // With NO_MATCH as the root code, an unrecognised URI matches as -1, which falls to the
        // default or fall-through path of each switch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.dalvivik.android.smarthome.provider";
        
        matcher.addURI(authority, "components", 100);
        // The # wildcard matches only a numeric segment, so "components/12" maps to 101 but
        // "components/abc" does not match.
        matcher.addURI(authority, "components/#", 101);
        matcher.addURI(authority, "num_of_components", 102);
        matcher.addURI(authority, "num_of_hidden_components", 103);
        
        return matcher;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // No rows are deleted for any URI, 0 is reported, and observers are not notified.
        return 0;
    }
    
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Only the components URI (100) is writable here; any other URI returns null without
        // touching the database or notifying observers.
        switch (uriMatcher.match(uri))
        {
            case 100:
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                // The match keys come from the new values themselves, so values must carry all
                // four identifying columns. If a row with subnet 1, device 5, the same type and
                // the same Wi-Fi name exists, it is overwritten in place; otherwise no row matches
                // and the insert below runs.
                int updateCount = sqLiteDatabase.update("component",
                    values,
                    "subnet_id=? AND device_id=? AND device_type=? AND wifi_name=?",
                    new String[]{
                        values.getAsString("subnet_id"),
                        values.getAsString("device_id"),
                        values.getAsString("device_type"),
                        values.getAsString("wifi_name"),
                    });
                if (updateCount == 0)
                {
                    // A constraint violation aborts this statement. The new row id is not used,
                    // because the method returns the request URI, not a row URI.
                    sqLiteDatabase.insertWithOnConflict("component", null, values, SQLiteDatabase.CONFLICT_ABORT);
                }
                break;
            default:
                return null;
        }
        // Fires whether the row was updated or inserted, which reaches cursors that query
        // registered on the same URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }
    
    @Override
    public boolean onCreate()
    {
        // Only the helper is constructed here; the database itself is opened later, on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new ComponentDatabaseHelper(getContext());
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        logger.debug("query(uri:" + uri.toString() + ")");
        switch (uriMatcher.match(uri))
        {
            case 100:
                logger.debug("query(COMPONENTS)");
                logger.debug("selection:" + selection);
                if (selectionArgs != null)
                {
                    for (String selectionArg : selectionArgs)
                    {
                        logger.debug("selectionArg:" + selectionArg);
                    }
                    
                }
                if (TextUtils.isEmpty(sortOrder))
                {
                    // Orders rows by sort_order first, then by remark without regard to case, then
                    // by device type and id. Rows with equal sort_order therefore appear
                    // alphabetically by name.
                    sortOrder = "sort_order ASC, remark COLLATE NOCASE ASC,device_type ASC,device_id ASC";
                }
                // No DISTINCT, grouping or limit; projection and selection pass through from the
                // caller unchanged.
                Cursor cursor = dbHelper.getReadableDatabase().query(false,
                    "component",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    null);
                // Ties the cursor to the exact request URI, so it is notified when insert or
                // update signals that same URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 101:
                selection = selection + "_ID = ?";
                String id = uri.getLastPathSegment();
                break;
            case 102:
                String[] columnToReturn = new String[1];
                // count(*) yields a single row with a single column holding the total number of
                // components.
                columnToReturn[0] = "count(*)";
                cursor = dbHelper.getReadableDatabase().query("component",
                    columnToReturn,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 103:
                String[] mColumnToReturn = new String[1];
                mColumnToReturn[0] = "count(*)";
                cursor = dbHelper.getReadableDatabase().query("component",
                    mColumnToReturn,
                    "hidden=1",
                    null,
                    null,
                    null,
                    null,
                    null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
        }
        // Unrecognised URIs end here with a null cursor.
        return null;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        switch (uriMatcher.match(uri))
        {
            case 100:
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                // The caller's selection is used unchanged, so a null selection updates every
                // component row. Observers are notified even when count is 0.
                int count = sqLiteDatabase.update("component", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
        }
        // Other URIs change nothing, report 0 rows and send no notification.
        return 0;
    }
}
