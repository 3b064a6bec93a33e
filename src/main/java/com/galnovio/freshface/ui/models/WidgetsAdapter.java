/*
 * Shows each Widget in a caller-supplied list as a TextView with an icon above its label. getView
 * restyles every row from the drawer label preferences and the shared drawer typeface, then uses
 * the widget's subType to choose the icon and text. Built-in subtypes map to fixed drawable and
 * string resources. The external-widget case reads its title and icon from the ExternalWidget
 * object instead.
 */
package com.galnovio.freshface.ui.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.ThemeService;
import com.galnovio.freshface.utils.PrefUtil;

import java.util.ArrayList;

public class WidgetsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    /**
     * The list passed to the constructor is stored by reference, so getCount and getView always
     * read its current contents.
     */
    private ArrayList<Widget> mWidgets;

    public WidgetsAdapter(Context context, ArrayList<Widget> widgets) {
        mWidgets = widgets;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mWidgets.size();
    }

    public Object getItem(int position) {
        return mWidgets.get(position);
    }

    /**
     * Row ids are just positions, so an id moves to a different widget when items are inserted,
     * removed or reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem returns Object, so every entry in the list must be a Widget or this cast throws
        // ClassCastException.
        Widget info = (Widget) getItem(position);

        // A view is inflated only when the AdapterView has no recycled row to reuse; attachToRoot
        // is false so the AdapterView attaches the row itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
        }

        // The cast requires the root of R.layout.application_boxed to be a TextView, whether the
        // view is freshly inflated or recycled.
        final TextView textView = (TextView) convertView;

        Context context = parent.getContext();

        // Colour, typeface and size are applied on every bind, not only at inflation, so a
        // recycled row always shows the current preference values.
        textView.setTextColor(PrefUtil.getDrawerIconLabelColor());
        textView.setTypeface(ThemeService.sDrawerTypeface);
        textView.setTextSize(PrefUtil.getDrawerIconLabelFontSize());

        Drawable icon;
        // subType selects the built-in widget; 8 is an external widget
        switch (info.subType) {
        case Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK:
            // Each built-in case loads its drawable from the parent's resources and puts it in the
            // top compound slot; intrinsic bounds draw the icon at its natural size.
            icon = context.getResources().getDrawable(R.drawable.widget_analog_clock);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_analog_clock);
            break;

        case Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK:
            icon = context.getResources().getDrawable(R.drawable.widget_digital_clock);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_digital_clock);
            break;

        case Constants.SUB_TYPE_WIDGET_STOCK:
            icon = context.getResources().getDrawable(R.drawable.widget_stock);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_stock);
            break;

        case Constants.SUB_TYPE_WIDGET_SEARCH:
            icon = context.getResources().getDrawable(R.drawable.widget_search);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_search);
            break;

        case Constants.SUB_TYPE_WIDGET_WEATHER:
            icon = context.getResources().getDrawable(R.drawable.widget_weather);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_weather);
            break;

        case Constants.SUB_TYPE_WIDGET_RSS_READER:
            icon = context.getResources().getDrawable(R.drawable.widget_rss_reader);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_rss_reader);
            break;

        case Constants.SUB_TYPE_WIDGET_PHOTO_FRAME:
            icon = context.getResources().getDrawable(R.drawable.widget_photo_frame);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_photo_frame);
            break;

        case Constants.SUB_TYPE_WIDGET_QUICK_TWEET:
            icon = context.getResources().getDrawable(R.drawable.widget_quick_tweet);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_quick_tweet);
            break;

        case Constants.SUB_TYPE_WIDGET_ESPN:
            icon = context.getResources().getDrawable(R.drawable.widget_espn);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_espn);
            break;

        case Constants.SUB_TYPE_WIDGET_QUICK_NOTE:
            icon = context.getResources().getDrawable(R.drawable.widget_quick_note);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_quick_note);
            break;

        case Constants.SUB_TYPE_WIDGET_MUSIC:
            icon = context.getResources().getDrawable(R.drawable.widget_music);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_music);
            break;

        case Constants.SUB_TYPE_WIDGET_CALENDAR:
            icon = context.getResources().getDrawable(R.drawable.widget_calendar);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_calendar);
            break;

        case 17:
            icon = context.getResources().getDrawable(R.drawable.widget_facebook);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_facebook);
            break;

        case Constants.SUB_TYPE_APP_WIDGET:
            // Only this branch casts to ExternalWidget, so any item with this subType must be that
            // subclass; its icon is a Drawable held on the object rather than a resource id.
            ExternalWidget ewInfo = (ExternalWidget) info;
            textView.setText(ewInfo.title);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, ewInfo.icon, null, null);
            break;

        case Constants.SUB_TYPE_WIDGET_SHOWTIMES:
            icon = context.getResources().getDrawable(R.drawable.widget_showtimes);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            textView.setText(R.string.widget_showtimes);
            break;
        }

        // Returns the incoming or newly inflated view, now showing this position's icon and label.
        return convertView;
    }


}
