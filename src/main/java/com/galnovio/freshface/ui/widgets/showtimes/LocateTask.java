/*
 * Turns a LocationQuery into a postal code on a background task, using a place name if one is
 * given and coordinates otherwise. It writes the code into the shared Config, saves it, then
 * broadcasts a reload. MovieView's receiver answers that broadcast by re-reading the saved config.
 * When lookup fails or finds no postal code, a fixed fallback zip is stored instead.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.freshface.utils.AsyncTask;

import java.util.List;

/**
 * AsyncTask for Showtimes to locate current position
 */
class LocateTask extends AsyncTask<LocationQuery, Void, Void> {

    private Geocoder mGeocoder;

    private Address mAddress;

    private Context mContext;

    private Config mConfig;

    public LocateTask(Context context, Config config) {
        mGeocoder = new Geocoder(context);
        mContext = context;
        mConfig = config;
    }

    @Override
    protected Void doInBackground(LocationQuery... params) {
        // Only the first query passed to execute is used.
        LocationQuery query = params[0];
        try {
            // A name takes priority over coordinates; NaN coordinates count as no position, and if
            // both are missing, mAddress stays null.
            if (!TextUtils.isEmpty(query.name)) {
                List<Address> results = mGeocoder.getFromLocationName(query.name, 1);
                if (results.size() > 0) {
                    mAddress = results.get(0);
                }
            } else if (!Double.isNaN(query.lat) && !Double.isNaN(query.lon)) {
                List<Address> results = mGeocoder.getFromLocation(query.lat, query.lon, 1);
                if (results.size() > 0) {
                    mAddress = results.get(0);
                }
            }
        } catch (Exception e) {
            Log.e("FreshFace", "Problem using geocoder", e);
        }
        // Null address, a geocoder exception or an empty postal code all lead here, so the saved
        // config always ends with a non-empty zip.
        if (mAddress == null || TextUtils.isEmpty(mAddress.getPostalCode())) {
            mConfig.zipCode = "90001";
        } else {
            mConfig.zipCode = mAddress.getPostalCode();
        }
        ShowtimesUtil.saveConfig(mContext, mConfig);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // reload=true makes MovieView's receiver call loadOrCreateConfig, which now finds the zip
        // saved above.
        Intent intent = new Intent(MovieView.BROADCAST_RELOAD_SHOWTIMES);
        intent.putExtra(MovieView.EXTRA_RELOAD_SHOWTIMES, true);
        mContext.sendBroadcast(intent);
        // The task keeps no Context once its broadcast is sent.
        mContext = null;
    }

}
