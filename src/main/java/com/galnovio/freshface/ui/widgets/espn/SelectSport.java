/*
 * Lets the user pick a league for one ESPN widget instance. onCreate reads the instance id from
 * the launching intent, loads that instance's Config and fills the list from the league_array
 * resource. A tap stores the entry of ESPNView.LEAGUES at the same position in the config, saves
 * it, broadcasts a reload for that instance and closes. The tapped position indexes
 * ESPNView.LEAGUES directly, so that array and league_array must keep the same order.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.R;

public class SelectSport extends ListActivity {
    private int mInstanceId;
    private Config mConfig;
    private LayoutInflater mInflater;
    private String[] mLeagues;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_sport);

        // -1 marks a missing extra; without an id or a stored config there is nothing to edit, so
        // the activity closes at once.
        mInstanceId = getIntent().getIntExtra(ESPNView.KEY_INSTANCE_ID, -1);
        if (mInstanceId == -1) {
            finish();
        } else {
            mConfig = ESPNDBUtil.getConfig(this, mInstanceId);
            if (mConfig == null) {
                finish();
            } else {
                mLeagues = getResources().getStringArray(R.array.league_array);
                mInflater = LayoutInflater.from(this);

                ListView lv = getListView();
                lv.setBackgroundColor(Color.WHITE);
                // Matching the cache hint to the background keeps the list from drawing another
                // color while it scrolls.
                lv.setCacheColorHint(Color.WHITE);
                setListAdapter(new LeagueAdapter());
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter is only installed after mConfig loaded, so mConfig is non-null whenever a
        // row can be tapped.
        mConfig.league = ESPNView.LEAGUES[position];
        ESPNDBUtil.saveConfig(this, mConfig);

        // The extras carry the instance id and a reload flag so a receiver can tell which widget's
        // data changed.
        Intent intent = new Intent(ESPNView.BROADCAST_RELOAD_ESPN);
        intent.putExtra(ESPNView.KEY_INSTANCE_ID, mInstanceId);
        intent.putExtra(ESPNView.KEY_RELOAD_ESPN, true);
        sendBroadcast(intent);

        finish();
    }

    private final class LeagueAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLeagues.length;
        }

        @Override
        public Object getItem(int position) {
            return mLeagues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A recycled row is reused as is; the item layout's root must be a TextView for
                // the cast below.
                convertView = mInflater.inflate(R.layout.list_item_sport, null);
            }

            TextView tv = (TextView) convertView;
            tv.setText((String) getItem(position));

            return convertView;
        }

    }
}
