/*
 * Holds the content URIs for reaching the components provider: a base URI, plus three derived ones
 * for the component list, the component count and the hidden-component count.
 */
package com.dalvivik.android.smarthome.protocol.hdl.database;

import android.net.Uri;
import android.provider.BaseColumns;

public final class HdlContract {

    public static final Uri contentUri = Uri.parse("content://com.dalvivik.android.smarthome.provider");

    /**
     * Implementing BaseColumns brings in the _id name, which matches the key column of the
     * component table.
     */
    public static abstract class ComponentsTable implements BaseColumns {
        /**
         * Each URI appends one path segment to contentUri.
         */
        public static final Uri componentsUri = contentUri.buildUpon().appendPath("components").build();
        public static final Uri numOfComponentsUri = contentUri.buildUpon().appendPath("num_of_components").build();
        public static final Uri numOfHiddenComponentsUri = contentUri.buildUpon().appendPath("num_of_hidden_components").build();
    }

}
