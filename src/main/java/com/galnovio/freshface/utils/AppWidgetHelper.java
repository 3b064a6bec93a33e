/*
 * Keeps one AppWidgetManager and one widget host for the whole process in static fields shared by
 * all methods. init must run first; until then bindAppWidgetId returns -1 and the delete methods
 * do nothing.
 */
package com.galnovio.freshface.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galnovio.freshface.ui.widgets.AHomeAppWidgetHost;

public class AppWidgetHelper {
    public static AppWidgetManager sAppWidgetManager;
    public static AHomeAppWidgetHost sAppWidgetHost;

    /**
     * A fixed id that identifies this host to the widget service on every run.
     */
    static final int APPWIDGET_HOST_ID = 10001;

    /**
     * Each object is created only once, but startListening is called on every call.
     */
    public static void init(Context context) {
        if (sAppWidgetManager == null) {
            sAppWidgetManager = AppWidgetManager.getInstance(context);
        }
        if (sAppWidgetHost == null) {
            sAppWidgetHost = new AHomeAppWidgetHost(context, APPWIDGET_HOST_ID);
        }
        sAppWidgetHost.startListening();
    }
    
    /**
     * Only stops listening. The fields stay set, so a later init reuses the same host.
     */
    public static void deleteAppWidgetHost() {
    	if (sAppWidgetHost != null) {
            try {
                sAppWidgetHost.stopListening();
            } catch (NullPointerException ex) {
                Log.w("FreshFace", "problem while stopping AppWidgetHost during Launcher destruction", ex);
            }
    	}
    }
    
    public static void deleteAppWidgetId(int appWidgetId) {
    	if (sAppWidgetHost != null) {
    		sAppWidgetHost.deleteAppWidgetId(appWidgetId);
    	}
    }

    /**
     * Allocates a new id and binds it to the intent's component. If binding throws, the id is
     * released and -1 is returned, as it also is before init.
     */
    public static int bindAppWidgetId(Intent data) {
    	int appWidgetId = -1;
    	if (null != sAppWidgetHost && null != sAppWidgetManager) {
    		appWidgetId = sAppWidgetHost.allocateAppWidgetId();
    		try {
            	sAppWidgetManager.bindAppWidgetId(appWidgetId, data.getComponent());
            } catch (Exception e) {
    			sAppWidgetHost.deleteAppWidgetId(appWidgetId);
    			appWidgetId = -1;
            }
    	}
    	return appWidgetId;
    }
}
