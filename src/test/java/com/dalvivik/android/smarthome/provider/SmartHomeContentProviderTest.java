/*
 * Checks the content provider's component table through the application's ContentResolver. insert
 * always writes module 1/11 of type 428, so rows differ only by remark and network name. One test
 * checks that inserting the same module on the same network updates its row and keeps the hidden
 * flag, and that the count URI counts rows across networks. The other checks that an update
 * notifies observers of the list URI.
 */
package com.dalvivik.android.smarthome.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SmartHomeContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void insert(String remark, String wifiName) {
        ContentValues values = new ContentValues();
        values.put("subnet_id", 1);
        values.put("device_id", 11);
        values.put("device_type", 428);
        values.put("remark", remark);
        values.put("wifi_name", wifiName);
        resolver.insert(HdlContract.ComponentsTable.componentsUri, values);
    }

    @Test
    public void insertUpdatesTheSameModuleOnTheSameNetworkAndKeepsItHidden() {
        insert("Relay", "home");
        ContentValues hidden = new ContentValues();
        hidden.put("hidden", 1);
        assertEquals(1, resolver.update(HdlContract.ComponentsTable.componentsUri, hidden, "device_id=?", new String[]{"11"}));
        // Same module on the same network: this must update the existing row, not add a second
        // one.
        insert("Relay renamed", "home");
        // A different network name gives a separate row for the same module.
        insert("Relay", "cabin");
        try (Cursor c = resolver.query(HdlContract.ComponentsTable.componentsUri, new String[]{"remark", "hidden"}, "wifi_name=?", new String[]{"home"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Relay renamed", c.getString(0));
            // The later insert replaced the remark but left hidden at 1.
            assertEquals(1, c.getInt(1));
        }
        try (Cursor c = resolver.query(HdlContract.ComponentsTable.numOfComponentsUri, null, null, null, null)) {
            c.moveToFirst();
            // Two rows in total: one for "home" and one for "cabin".
            assertEquals(2, c.getInt(0));
        }
    }

    @Test
    public void updateTellsObserversOfTheList() {
        insert("Relay", "home");
        final AtomicBoolean changed = new AtomicBoolean();
        // A null handler makes onChange run on the thread that delivers the notification.
        resolver.registerContentObserver(HdlContract.ComponentsTable.componentsUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        ContentValues hidden = new ContentValues();
        hidden.put("hidden", 1);
        resolver.update(HdlContract.ComponentsTable.componentsUri, hidden, null, null);
        // Runs the main looper's pending work so the change notification is delivered before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.get());
    }
}
