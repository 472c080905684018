/*
 * Describes an SMS module on the bus and holds the value type for one stored message. The module
 * adds no state and reports the "media" group and sort value 800. Each message is a record whose
 * fields are set once at construction and compared by its number in the module.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

import java.io.Serializable;
import java.util.Date;

/**
 * An SMS module. Its messages are read one by one and arrive as SmsMessage values.
 */
public class MediaComponent extends HdlComponent {
    public MediaComponent(int subnetId, int deviceId, int deviceType, String remark) {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public String getDescription() {
        return "SMS module";
    }

    @Override
    public int getDefaultSortOrder() {
        return 800;
    }

    @Override
    public String getDeviceGroup() {
        return "media";
    }

    /**
     * One message stored in the module, ordered by its number there. The date is null when the
     * module's date text does not parse.
     */
    public static class SmsMessage implements Serializable, Comparable<SmsMessage> {
        /**
         * Position of the message in the module; it is the only field that ordering uses.
         */
        protected final int number;
        /**
         * Counts toward equality but not toward ordering.
         */
        protected final boolean newMessage;
        protected final String phoneNumber;
        protected final Date date;
        protected final String message;

        public SmsMessage(int number, boolean newMessage, String phoneNumber, Date date, String message) {
            this.number = number;
            this.newMessage = newMessage;
            this.phoneNumber = phoneNumber;
            this.date = date;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public Date getDate() {
            return date;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * The module's inbox holds received messages only.
         */
        public boolean isIncoming() {
            return true;
        }

        @Override
        public int compareTo(SmsMessage other) {
            // Sorts ascending by number: messages 3 and 7 compare negative, so 3 comes first. Two
            // messages with the same number compare as 0 even when their texts differ.
            return Integer.compare(number, other.number);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SmsMessage)) {
                return false;
            }
            SmsMessage other = (SmsMessage) o;
            // Equality needs all five fields to match; a null phone number, date or text matches
            // only null.
            return number == other.number && newMessage == other.newMessage
                    && java.util.Objects.equals(phoneNumber, other.phoneNumber)
                    && java.util.Objects.equals(date, other.date)
                    && java.util.Objects.equals(message, other.message);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields as equals, so equal messages give equal hashes.
            return java.util.Objects.hash(number, newMessage, phoneNumber, date, message);
        }

        @Override
        public String toString() {
            return number + ": " + phoneNumber + " " + message;
        }
    }
}
