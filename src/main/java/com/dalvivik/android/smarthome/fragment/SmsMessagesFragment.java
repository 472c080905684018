/*
 * Lists SMS messages received through the component's config in a RecyclerView. Tapping a row
 * opens an SMS compose screen filled in with that message's text. configLoaded reads the message
 * stored under the key messsage and, on the UI thread, adds it only if seenMessages does not
 * already hold it. It then re-sorts messages and hands them to the adapter. The click handler
 * indexes the same sorted list.
 */
package com.dalvivik.android.smarthome.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.adapter.SmsMessageAdapter;
import com.dalvivik.android.smarthome.util2.RecyclerTouchListener;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MediaComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.common.util.log.Logger;

public class SmsMessagesFragment extends ComponentFragment {

    private static final Logger LOG = Logger.getLogger(SmsMessagesFragment.class.getSimpleName(), Log.INFO);

    protected SmsMessageAdapter adapter;
    /**
     * An equality set that drops repeated deliveries of the same message, so each message appears
     * in messages once.
     */
    protected Set<MediaComponent.SmsMessage> seenMessages = new HashSet<MediaComponent.SmsMessage>();
    /**
     * Kept in SmsMessage's natural order and changed only on the UI thread, where the click
     * handler also reads it.
     */
    protected List<MediaComponent.SmsMessage> messages = new ArrayList<MediaComponent.SmsMessage>();

    @Override
    protected int refreshInterval() {
        return -1;
    }

    public static Fragment newInstance(Bundle componentArguments) {
        Fragment fragment = new SmsMessagesFragment();
        fragment.setArguments(componentArguments);
        return fragment;
    }

    public static Fragment newInstanceForComponent(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        RecyclerView rootView = (RecyclerView) inflater.inflate(R.layout.fragment_sms_messages,
                container, false);

        rootView.setLayoutManager(new LinearLayoutManager(getActivity()
                .getApplicationContext()));
        rootView.setHasFixedSize(true);

        adapter = new SmsMessageAdapter(getActivity()
                .getApplicationContext());
        rootView.setAdapter(adapter);

        rootView.addOnItemTouchListener(new RecyclerTouchListener(
                getActivity().getApplicationContext(), new RecyclerTouchListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Taps outside the current list bounds are ignored.
                if (position >= 0 && position < messages.size()) {
                    MediaComponent.SmsMessage message = messages.get(position);
                    // smsto: with no number leaves the recipient blank, and sms_body carries the
                    // text into the compose screen.
                    Uri uri = Uri.parse("smsto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", message.getMessage());
                    startActivity(intent);
                }
            }

        }));

        return rootView;
    }


    @Override
    public void configLoaded(Config config, String key, ConfigSource configSource) {
        super.configLoaded(config, key, configSource);
        /* UI updates */
        if (key == null || ("messsage").equals(key)) {
            final MediaComponent.SmsMessage sms = (MediaComponent.SmsMessage) config.get("messsage");
            if (sms != null) {
                LOG.debug(sms.toString());

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // add returns false for a message already seen, so a repeated config
                            // load changes nothing.
                            if (seenMessages.add(sms)) {
                                messages.add(sms);
                                Collections.sort(messages);
                                // subList over the whole range gives the adapter a view of
                                // messages rather than a separate list.
                                adapter.setMessages(messages.subList(0, messages.size()));
                            }
                        }

                    });
                }
            }
        }
    }

}
