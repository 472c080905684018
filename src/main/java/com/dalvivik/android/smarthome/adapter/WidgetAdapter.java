/*
 * Shows the widgets from WidgetManager in a RecyclerView. getItemViewType maps each widget class
 * to a number, and onCreateViewHolder turns that number into a layout and holder class. Binding
 * and clicks are handed to the widget itself. onBindViewHolder stores the position in the item
 * view's tag, which onClick later reads back. Toolbar menu choices travel from TextViewHolder into
 * onWidgetAction, which removes widgets.
 */
package com.dalvivik.android.smarthome.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.widget.AddWidgetWidget;
import com.dalvivik.android.smarthome.widget.ComponentShortcutWidget;
import com.dalvivik.android.smarthome.widget.DashboardWidget;
import com.dalvivik.android.smarthome.widget.TemperatureWidget;
import com.dalvivik.android.smarthome.widget.Widget;
import com.dalvivik.android.smarthome.widget.WidgetManager;

import java.util.List;

import lib.common.util.crash.CrashReporter;
import lib.common.util.log.Logger;

public class WidgetAdapter
extends RecyclerView.Adapter<WidgetAdapter.TextViewHolder>
implements View.OnClickListener,
View.OnLongClickListener,
WidgetActionListener {
    private static final Logger LOG = Logger.getLogger(WidgetAdapter.class.getSimpleName(), Log.INFO);
    protected FragmentManager fragmentManager;
    protected String pageTag;
    /**
     * Taken from WidgetManager at construction or replaced by setWidgets. onWidgetAction removes
     * entries from this list.
     */
    protected List<Widget> widgets;

    public WidgetAdapter(String pageTag, FragmentManager fragmentManager, Context context) {
        this.pageTag = pageTag;
        this.fragmentManager = fragmentManager;
        this.widgets = WidgetManager.getInstance().getWidgets();
        // Hands this adapter to WidgetManager as its RecyclerView adapter.
        WidgetManager.getInstance().setRecyclerViewAdapter(this);
    }

    @Override
    public boolean onWidgetAction(MenuItem menuItem, Object position) {
        if (menuItem.getItemId() != R.id.action_remove) {
            return false;
        }
        this.widgets.remove(((Integer)position).intValue()).onStop();
        this.notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        return this.widgets.size();
    }

    /**
     * The view type numbers must match onCreateViewHolder. AddWidgetWidget is 1, TemperatureWidget
     * is 2, ComponentShortcutWidget is 4, DashboardWidget is 5, and any other widget is 3, which
     * gets the weather layout. The instanceof checks are tested in this order.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            Widget widget = this.widgets.get(position);
            if (widget instanceof AddWidgetWidget) return 1;
            if (widget instanceof TemperatureWidget) {
                return 2;
            }
            if (widget instanceof ComponentShortcutWidget) return 4;
            if (!(widget instanceof DashboardWidget)) return 3;
            return 5;
        }
        catch (Exception exception) {
            LOG.error("Got exception while trying to get widget. Unable display widget.");
            CrashReporter.report(exception);
            // A failed lookup yields -1, which onCreateViewHolder maps to an empty placeholder
            // View.
            return -1;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            this.widgets.get((Integer)view.getTag()).onClick(this.fragmentManager, this.pageTag);
            return;
        }
        catch (Exception exception) {
            CrashReporter.report(exception);
            CrashReporter.report(new Exception("Got exception trying to click widget [" + view.getTag() + "] among widgets [" + this.widgets + "]", exception));
            return;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        Widget widget = null;
        try {
            widget = this.widgets.get(position);
            if (widget != null) {
                widget.onBindViewHolder(holder);
            }
        }
        catch (Exception exception) {
            CrashReporter.report(exception);
            CrashReporter.report(new Exception("Got exception trying to bind widget " + widget, exception));
        }
        // The tag is set outside the try block, so onClick can find the position even when binding
        // failed.
        holder.itemView.setTag(position);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            return new TextViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_add_widget, viewGroup, false), this, this, this);
        }
        if (viewType == 2) {
            return new TemperatureViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_temperature, viewGroup, false), this, this, this);
        }
        if (viewType == 3) {
            return new WeatherViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_nearby_weather, viewGroup, false), this, this, this);
        }
        if (viewType == 4) {
            return new ComponentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_component_shortcut, viewGroup, false), this, this, this);
        }
        if (viewType == 5) return new TextViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_dashboard, viewGroup, false), this, this, this);
        return new TextViewHolder(new View(viewGroup.getContext()), this, this, this);
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    /**
     * Does not notify the RecyclerView, so callers must trigger a refresh themselves.
     */
    public void setWidgets(List<Widget> list) {
        this.widgets = list;
    }

    /**
     * Adds the shortcut's icon view to the base holder.
     */
    public static class ComponentViewHolder
    extends TextViewHolder {
        public final ImageView icon;

        public ComponentViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, WidgetActionListener widgetActionListener) {
            super(view, onClickListener, onLongClickListener, widgetActionListener);
            this.icon = (ImageView)view.findViewById(R.id.imageView_icon);
        }
    }

    /**
     * Sets up the TextSwitcher once per holder. A TextSwitcher needs two child views to alternate
     * between, which is why the same layout is inflated twice.
     */
    public static class TemperatureViewHolder
    extends TextViewHolder {
        public final TextSwitcher temperatureSwitcher;

        public TemperatureViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, WidgetActionListener widgetActionListener) {
            super(view, onClickListener, onLongClickListener, widgetActionListener);
            this.temperatureSwitcher = (TextSwitcher)view.findViewById(R.id.textSwitcher_temperature);
            this.temperatureSwitcher.addView(LayoutInflater.from(this.temperatureSwitcher.getContext()).inflate(R.layout.text_view_temperature, null));
            this.temperatureSwitcher.addView(LayoutInflater.from(this.temperatureSwitcher.getContext()).inflate(R.layout.text_view_temperature, null));
            // Acts as a placeholder until the widget binds a real reading. Later text changes
            // slide in from the left and out to the right.
            this.temperatureSwitcher.setText("- \u00b0C");
            this.temperatureSwitcher.setInAnimation(this.temperatureSwitcher.getContext(), android.R.anim.slide_in_left);
            this.temperatureSwitcher.setOutAnimation(this.temperatureSwitcher.getContext(), android.R.anim.slide_out_right);
        }
    }

    /**
     * Attaches the adapter's click listeners to the item view and keeps the action listener for
     * menu choices.
     */
    public static class TextViewHolder
    extends RecyclerView.ViewHolder
    implements Toolbar.OnMenuItemClickListener {
        protected WidgetActionListener actionListener;
        public final TextView text;

        public TextViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, WidgetActionListener widgetActionListener) {
            super(view);
            this.actionListener = widgetActionListener;
            view.setOnClickListener(onClickListener);
            view.setOnLongClickListener(onLongClickListener);
            this.text = (TextView)view.findViewById(R.id.textView_name);
            // A toolbar is optional. Layouts without one get no menu and never call
            // onMenuItemClick.
            Toolbar toolbar = (Toolbar)this.itemView.findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.inflateMenu(this.getMenuResource());
                toolbar.setOnMenuItemClickListener(this);
            }
        }

        private int getMenuResource() {
            return R.menu.menu_widget;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (this.actionListener != null) {
                // Passes the adapter position as the position argument. The adapter casts it to Integer.
                this.actionListener.onWidgetAction(menuItem, this.getAdapterPosition());
            }
            // Reports the click as unhandled no matter what onWidgetAction returned.
            return false;
        }
    }

    public static class WeatherViewHolder
    extends TextViewHolder {
        public WeatherViewHolder(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, WidgetActionListener widgetActionListener) {
            super(view, onClickListener, onLongClickListener, widgetActionListener);
            ImageView conditionIcon1 = (ImageView)view.findViewById(R.id.imageView_condition1);
            ImageView conditionIcon2 = (ImageView)view.findViewById(R.id.imageView_condition2);
            TextView temperatureView = (TextView)view.findViewById(R.id.textView_temperature);
            TextView detailsView = (TextView)view.findViewById(R.id.textView_weatherDetails);
        }
    }

}
