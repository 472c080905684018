/*
 * Widget whose click and bind callbacks do nothing; the Keep annotation stops code shrinkers from
 * removing or renaming it.
 */
package com.dalvivik.android.smarthome.widget;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import com.dalvivik.android.smarthome.adapter.WidgetAdapter;

@Keep
public class WizardWidget extends Widget {

    public WizardWidget() {
    }

    @Override
    public void onClick(FragmentManager fragmentManager, String pageTag) {

    }

    @Override
    public void onBindViewHolder(WidgetAdapter.TextViewHolder viewHolder) {

    }
}
