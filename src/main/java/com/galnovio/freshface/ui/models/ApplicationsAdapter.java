/*
 * Shows the drawer's applications from a list it shares with its owner, one TextView per app with
 * the icon above the label. Each icon becomes a thumbnail lazily, the first time its row is bound.
 * The result is saved back into the ApplicationInfo, so this happens once per item.
 */
package com.galnovio.freshface.ui.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.ThemeService;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.util.ArrayList;

/**
 * Adapter that shows each application as one TextView, with its icon drawn above its label.
 */
public class ApplicationsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private ArrayList<ApplicationInfo> mApps;

    /**
     * The list is kept by reference: the loader fills it after the adapter is made.
     */
    public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
        mApps = apps;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        // Read live from the shared list, so a change to that list shows only after
        // notifyDataSetChanged.
        return mApps.size();
    }

    public Object getItem(int position) {
        return mApps.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ApplicationInfo info = (ApplicationInfo) getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
        }

        if (!info.filtered) {
            // The thumbnail replaces info.icon. Later binds, and any other holder of this
            // ApplicationInfo, see the thumbnail instead of the original icon.
            info.icon = Utilities.createIconThumbnail(info.icon, parent.getContext());
            info.filtered = true;
        }

        final TextView textView = (TextView) convertView;
        // Colour, typeface and size are read on every bind, so a change in the settings shows as
        // rows are bound again.
        textView.setTextColor(PrefUtil.getDrawerIconLabelColor());
        textView.setTypeface(ThemeService.sDrawerTypeface);
        textView.setTextSize(PrefUtil.getDrawerIconLabelFontSize());
        textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
        textView.setText(info.title);

        return convertView;
    }
}
