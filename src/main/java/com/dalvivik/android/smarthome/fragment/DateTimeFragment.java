/*
 * Shows a device's clock reading as a full date and a medium time, plus the local time at which
 * that reading arrived. inflateContent fills three text views with "N/A". configLoaded later
 * replaces them when a config update carrying "date_time" comes in, posting the text changes to
 * the UI thread. A refresh interval of 10 is reported to the base class.
 */
package com.dalvivik.android.smarthome.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lib.common.util.log.Logger;

public class DateTimeFragment extends ComponentFragment implements ComponentConfigCache.ConfigLoadListener {
    static {
        Logger.getLogger(DateTimeFragment.class.getSimpleName(), Log.INFO);
    }

    protected TextView dateView;
    protected TextView timeView;
    protected TextView timeUpdatedView;

    public DateTimeFragment() {

    }

    /**
     * Static factory: the fragment is built with its no-argument constructor, and all input
     * travels in the arguments Bundle.
     */
    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new DateTimeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Packs the component and database id into a Bundle via componentArguments and routes it
     * through newInstance.
     */
    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return DateTimeFragment.newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    public void configLoaded(final Config conf, final String partOfConf,  final ComponentConfigCache.ConfigLoadListener.ConfigSource configSource) {
        // A null part is handled like a full update, so it refreshes the clock too; any other
        // named part is ignored.
        if (partOfConf == null || "date_time".equals(partOfConf)) {
            // int[] - year, month, day, hour, minute, second

            final int[] dateTime = (int[]) conf.get("date_time");

            // Arrays shorter than six entries are skipped, leaving the views as they were ("N/A"
            // right after inflation).
            if (dateTime != null && dateTime.length >= 6) {
                // Captured before posting to the UI thread, so the "updated" label shows when the
                // data arrived, not when the views were redrawn.
                final Date now = new Date();
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, dateTime[0]);
                // The data's month is 1-based while Calendar months start at 0, so a month of 1
                // becomes index 0 (January).
                calendar.set(Calendar.MONTH, dateTime[1]-1);
                calendar.set(Calendar.DAY_OF_MONTH, dateTime[2]);
                calendar.set(Calendar.HOUR_OF_DAY, dateTime[3]);
                calendar.set(Calendar.MINUTE, dateTime[4]);
                calendar.set(Calendar.SECOND, dateTime[5]);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dateView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(calendar.getTime()));
                            timeView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM).format(calendar.getTime()));
                            timeUpdatedView.setText(""+ SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM).format(now));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected int refreshInterval() {
        return 10;
    }

    @Override
    protected View inflateContent(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_logic, container, false);

        dateView = (TextView)v.findViewById(R.id.textView_date);
        dateView.setText("N/A");

        timeView = (TextView)v.findViewById(R.id.textView_time);
        timeView.setText("N/A");

        timeUpdatedView = (TextView)v.findViewById(R.id.textView_time_updated);
        timeUpdatedView.setText("N/A");

        return v;
    }
}
