/*
 * Creates each hosted widget's view as an AppWidgetHostView whose error view is inflated from this
 * app's own layout.
 */
package com.galnovio.freshface.ui.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.galnovio.freshface.R;

/**
 * The desktop's host for other apps' widgets. A widget whose views fail to load shows the error layout.
 */
public class AHomeAppWidgetHost extends AppWidgetHost {

    public AHomeAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new AppWidgetHostView(context) {
            @Override
            protected View getErrorView() {
                // Inflated against the host view for its layout parameters but not attached; the
                // host view adds the error view itself.
                return LayoutInflater.from(getContext()).inflate(R.layout.appwidget_error, this, false);
            }
        };
    }
}
