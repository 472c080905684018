/*
 * Confirm-dialog preference that, when accepted, resets the hidden column to 0 on the components
 * URI through the content resolver, then disables itself and sets a summary saying no components
 * are hidden.
 */
package com.dalvivik.android.smarthome.preference;

import android.content.ContentValues;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;

public class UnhideComponentsDialogPreference extends DialogPreference {

    public UnhideComponentsDialogPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public UnhideComponentsDialogPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UnhideComponentsDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public UnhideComponentsDialogPreference(final Context context) {
        super(context);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        // A cancelled dialog changes nothing and leaves the preference enabled.
        if (positiveResult) {
            final ContentValues updateValues = new ContentValues();
            updateValues.put("hidden", 0);
            // Null selection and selection arguments leave the update unfiltered, so every row the
            // provider serves under componentsUri gets hidden set to 0.
            getContext().getContentResolver().update(HdlContract.ComponentsTable.componentsUri, updateValues, null, null);

            setEnabled(false);

            setSummary("None components marked as hidden");
        }
    }
}
