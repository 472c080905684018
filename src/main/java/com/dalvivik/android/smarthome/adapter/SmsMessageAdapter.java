/*
 * Fills a RecyclerView with SMS messages from MediaComponent. Each row shows the text, a relative
 * date, the phone number and an arrow icon for direction. setMessages swaps in the list and
 * redraws everything. Before the first call, the list is null and the view shows zero rows. Each
 * SmsViewHolder looks up its views once so that binding only sets values.
 */
package com.dalvivik.android.smarthome.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.component.MediaComponent;

import java.util.List;

public class SmsMessageAdapter
extends RecyclerView.Adapter<SmsMessageAdapter.SmsViewHolder> {
    protected Context context;
    /**
     * Null until setMessages is called. getItemCount treats null as empty, so onBindViewHolder is
     * never reached before a list exists.
     */
    protected List<MediaComponent.SmsMessage> messages;

    public SmsMessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (this.messages != null) {
            return this.messages.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(SmsViewHolder smsViewHolder, int position) {
        MediaComponent.SmsMessage smsMessage = this.messages.get(position);
        smsViewHolder.message.setText(smsMessage.getMessage());
        // Times are shown relative to now at minute resolution. 1209600000 ms is 14 days (14 ×
        // 86,400,000), so messages older than two weeks switch from relative wording to a date.
        smsViewHolder.dateAndTime.setText(DateUtils.getRelativeDateTimeString(this.context, smsMessage.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, 1209600000L, 0));
        smsViewHolder.phoneNumber.setText(smsMessage.getPhoneNumber());
        // Incoming messages get the received arrow. All others get the sent arrow.
        int iconResource = smsMessage.isIncoming() ? R.drawable.ic_call_received_black_24dp : R.drawable.ic_call_made_black_24dp;
        smsViewHolder.icon.setImageResource(iconResource);
    }

    @Override
    public SmsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SmsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sms_message_line, viewGroup, false));
    }

    /**
     * Stores the caller's list itself rather than a copy, then redraws every row.
     */
    public void setMessages(List<MediaComponent.SmsMessage> list) {
        this.messages = list;
        this.notifyDataSetChanged();
    }

    protected static class SmsViewHolder
    extends RecyclerView.ViewHolder {
        protected final TextView dateAndTime;
        protected final ImageView icon;
        protected final TextView message;
        protected final TextView phoneNumber;

        public SmsViewHolder(View view) {
            super(view);
            this.message = (TextView)view.findViewById(R.id.textView_message);
            this.dateAndTime = (TextView)view.findViewById(R.id.textView_date_and_time);
            this.phoneNumber = (TextView)view.findViewById(R.id.textView_phoneNumber);
            this.icon = (ImageView)view.findViewById(R.id.imageView_icon);
        }
    }

}
