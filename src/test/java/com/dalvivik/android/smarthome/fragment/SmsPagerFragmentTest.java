/*
 * Checks the SMS module screen using helpers from ButtonPanelFragmentTest and
 * DlpPagerFragmentTest: a summary filled from the module and a message list on pager page 1. The
 * first test runs against the gateway, waits for the summary and both messages, then taps a row
 * and checks the compose intent. The second feeds messages directly with reply and shows that the
 * list keeps one row per message, in the module's order, however often and in whatever order the
 * replies come. stopBus closes the shared session after each test.
 */
package com.dalvivik.android.smarthome.fragment;

import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.bindOutputs;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.fresh;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.open;
import static com.dalvivik.android.smarthome.fragment.ButtonPanelFragmentTest.reply;
import static com.dalvivik.android.smarthome.fragment.DlpPagerFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MediaComponent.SmsMessage;
import com.dalvivik.android.smarthome.testutil.Bus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SmsPagerFragmentTest {

    @After
    public void stopBus() throws Exception {
        ButtonPanelFragmentTest.close();
    }

    /**
     * Looks the id up in the whole activity rather than one fragment's view, so fields on any
     * shown page can be read.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows the list shows, laid out: "phone: text" each (the module pads its fields). */
    static String rows(RecyclerView list) {
        // Advances the main looper by 100 ms so the RecyclerView binds and lays out its rows
        // before they are read; otherwise getChildCount can still be behind the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Both fields are trimmed of the module's padding, so a row with "+111" and "first"
            // becomes "+111: first;".
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.textView_phoneNumber)).getText().toString().trim()).append(": ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.textView_message)).getText().toString().trim()).append(";");
        }
        return rows.toString();
    }

    @Test
    public void smsModuleShowsItsSummaryAndMessagesAndATapComposesAReply() throws Exception {
        fresh();
        Bus.startService();
        // 1/23 on the stand-in: signal 20, SMSC, country code 47, IMEI, two messages
        HdlComponent sms = ComponentFactory.createComponent(1, 23, 4000, "SMS module");
        Activity activity = open(sms);
        Bus.await(() -> "356938035643809".equals(text(activity, R.id.textView_imei)) && "20".equals(text(activity, R.id.textView_signal))
                && "47".equals(text(activity, R.id.textView_countryCode)) && !"N/A".equals(text(activity, R.id.textView_ip_address)));
        // The SMSC value is padded as well, hence the trim.
        assertEquals("+4790002222", text(activity, R.id.textView_smsc).trim());

        // Page 1 of the pager is the message list, and its root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) page(activity, 1).getView();
        Bus.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("+4791234567: Alarm: front door open;+4798765432: Heating on, 21 C;", rows(list));

        // Touches 5 px inside the first row's top-left corner; DOWN and then UP 50 ms later form a
        // tap, which should start a compose activity.
        int x = list.getChildAt(0).getLeft() + 5, y = list.getChildAt(0).getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        // The reply goes to a bare "smsto:" with no number, and the body carries the tapped
        // message's text.
        assertEquals("smsto:", compose.getDataString());
        assertEquals("Alarm: front door open", compose.getStringExtra("sms_body").trim());
    }

    @Test
    public void messagesAreListedOnceEachInTheModulesOrder() throws Exception {
        // No Bus.startService in this test, so the list fills only from the reply calls below.
        bindOutputs();
        HdlComponent sms = ComponentFactory.createComponent(1, 70, 4000, "SMS");
        Activity activity = open(sms);
        RecyclerView list = (RecyclerView) page(activity, 1).getView();
        // messages arrive one by one under the same key, in any order and more than once
        reply(sms, "messsage", new SmsMessage(2, false, "+222", new Date(2000), "second"));
        // Message 1 arrives after message 2 yet must be listed first, and the repeat of message 2
        // that follows must not add a row.
        reply(sms, "messsage", new SmsMessage(1, true, "+111", new Date(1000), "first"));
        reply(sms, "messsage", new SmsMessage(2, false, "+222", new Date(2000), "second"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("+111: first;+222: second;", rows(list));
    }
}
