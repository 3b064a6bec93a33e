/*
 * Displays one theater's details as three lines of text in a single view.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galnovio.freshface.R;

/**
 * Shows the name, address and phone of the theater passed in the "theater" extra.
 */
public class TheaterInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theater_info);
        // Requires the extra to be present and to be a Theater; the setText line reads its fields
        // directly.
        Theater theater = (Theater) getIntent().getSerializableExtra("theater");
        TextView info = (TextView) findViewById(R.id.tv_theater_info);
        info.setText(theater.name + "\n" + theater.addressLine + "\n" + theater.phone);
    }
}
