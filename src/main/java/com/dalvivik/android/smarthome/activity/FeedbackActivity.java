/*
 * Builds an email from one of two buttons. The feedback button gets a versioned subject and an
 * empty body. Any other button gets a problem-report subject and a body of device details,
 * optional network details and an optional component dump. Network details come from the
 * HdlService binder, which is bound in onStart and unbound in onStop. The mail goes through a
 * chooser limited by a mailto selector.
 */
package com.dalvivik.android.smarthome.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.util.NetworkUtils;

import lib.common.util.crash.CrashReporter;

import java.util.Locale;

public class FeedbackActivity extends AppCompatActivity {

    protected ServiceConnection serviceConnection;
    /**
     * Set by the bind callback and cleared on disconnect. It is null until binding completes,
     * which onButtonClicked checks.
     */
    protected HdlService.ServiceBinder hdlService;

    /**
     * The subject is chosen by view id: button_give_feedback gives a feedback mail, and every
     * other view id gives a problem report with diagnostics.
     */
    public void onButtonClicked(View view) {
        String versionName = "";
        final PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            try {
                if (Activity.class.getPackage() != null) {
                    // If the lookup fails, versionName stays empty, so the subject ends in a bare
                    // space, as in "Feedback on Smart Home ".
                    versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Don't do anything.
            }
        }

        String content = "";
        String subject;
        if (view.getId() == R.id.button_give_feedback) {
            subject = "Feedback on Smart Home " + versionName;
        } else {
            subject = "Problem with Smart Home " + versionName;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Description:\n\n\n");
            stringBuilder.append("----------\n");
            stringBuilder.append("Please do not remove this information if reporting a bug:\n");
            stringBuilder.append("Android version: ").append(android.os.Build.VERSION.RELEASE).append("\n");
            stringBuilder.append("Model: ").append(android.os.Build.MODEL).append("\n");
            stringBuilder.append("Device: ").append(android.os.Build.DEVICE).append("\n");
            stringBuilder.append("Brand: ").append(android.os.Build.BRAND).append("\n");
            stringBuilder.append("Locale: ").append(Locale.getDefault()).append("\n");
            stringBuilder.append("App charset: ").append(AppSettings.getInstance(getApplicationContext()).getCharset()).append("\n");
            stringBuilder.append("Installation: ").append(AppSettings.getInstance(getApplicationContext()).getUniqueIdentifier()).append("\n");

            CheckBox networkDetailsCheckBox = (CheckBox) findViewById(R.id.checkBox_includeNetworkDetails);
            // A missing checkbox counts as unchecked.
            boolean includeNetworkDetails = networkDetailsCheckBox != null && networkDetailsCheckBox.isChecked();
            if (includeNetworkDetails) {
                // A click before the service connects writes a missing-interface line instead of
                // addresses.
                if (hdlService != null) {
                    stringBuilder.append("Connected: ").append(NetworkUtils.isNetworkConnected(getApplicationContext()) ? "Yes" : "No").append("\n");
                    stringBuilder.append("Broadcast address: ").append(hdlService.getRemoteAddress()).append("\n");
                    stringBuilder.append("Local address: ").append(hdlService.getLocalAddress()).append("\n");
                    stringBuilder.append("Network name: ").append(hdlService.getNetworkName()).append("\n");
                } else {
                    stringBuilder.append("HDL service: Missing interface").append("\n");
                }
            }

            CheckBox componentListCheckBox = (CheckBox) findViewById(R.id.checkBox_includeComponentList);
            boolean includeComponentList = componentListCheckBox != null && componentListCheckBox.isChecked();
            if (includeComponentList) {
                Cursor cursor = null;
                try {
                    // Queries every column of the components table, ordered by Wi-Fi name, subnet
                    // and device.
                    cursor = getContentResolver().query(HdlContract.ComponentsTable.componentsUri, null, null, null,
                            "wifi_name ASC, subnet_id ASC,device_id ASC");
                    if (cursor != null) {
                        stringBuilder.append("Components:\n");
                        try {
                            // The dump is semicolon-terminated text: a header row, then one line
                            // per row. For columns a and b with one row (1, x), it gives
                            // "a;b;\n1;x;\n".
                            String[] columnNames = cursor.getColumnNames();
                            for (String columnName : columnNames) {
                                stringBuilder.append(columnName).append(";");
                            }
                            stringBuilder.append("\n");
                            if (cursor.moveToFirst()) {
                                do {
                                    for (String columnName : columnNames) {
                                        stringBuilder.append(cursor.getString(cursor.getColumnIndex(columnName))).append(";");
                                    }
                                    stringBuilder.append("\n");
                                } while (cursor.moveToNext());
                            } else {
                                stringBuilder.append(" - No components");
                            }
                        } catch (Exception e) {
                            CrashReporter.report(e);
                            stringBuilder.append(e.toString());
                        }
                    } else {
                        stringBuilder.append("Components: Missing cursor").append("\n");
                    }
                } finally {
                    // Runs even when the query or an unexpected error escapes the inner catch, so
                    // the cursor is closed on every path that opened it.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            stringBuilder.append("----------\n");

            content = stringBuilder.toString();
        }

        // The mailto selector limits the chooser to email apps, while the SEND_MULTIPLE intent
        // carries the recipient, subject and body.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        emailIntent.setSelector(selectorIntent);
        startActivity(Intent.createChooser(emailIntent, "Give feedback"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the HDL service to call methods directly on it.
        final Intent intent = new Intent(getApplicationContext(), HdlService.class);
        // A new connection is made on each onStart and released in onStop, so the binding lasts
        // only while the activity is visible.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                hdlService = (HdlService.ServiceBinder) iBinder;
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // The binding stays registered, so onStop still unbinds it after a disconnect.
                hdlService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Null only if onStart never ran. After that, the connection from the latest onStart is
        // unbound.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        super.onStop();
    }
}
