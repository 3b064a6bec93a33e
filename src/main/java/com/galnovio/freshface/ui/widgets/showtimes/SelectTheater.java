/*
 * Activity that takes a zip code, fetches nearby theaters with a background request, and shows
 * them in a spinner along with the selected theater's address and movie list. It starts from the
 * zip code in the launching intent, and the search button repeats the lookup with whatever text
 * has been typed. Results arrive through theaterUpdated, which moves to the UI thread, replaces
 * mTheaters and mTheaterNames, and rebuilds the spinner. Picking an entry then fills the info text
 * and the movie list, using the same index into mTheaters. On destroy, the chosen theater and the
 * zip code are broadcast so another component can reload its showtimes.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user look up theaters by zip code and view their movies.
 */
public class SelectTheater extends Activity
        implements YahooMovieClientListener, AdapterView.OnItemSelectedListener {
    /**
     * Intent extra key used both for the zip code read at launch and for the one sent back in the
     * destroy broadcast.
     */
    static final String EXTRA_ZIPCODE = "zipcode";
    private static final int DIALOG_NO_THEATER_FOUND = 1;

    /**
     * Theaters from the latest lookup, in the same order as mTheaterNames and the spinner entries,
     * so one index selects across all three.
     */
    private List<Theater> mTheaters = new ArrayList<Theater>();

    private EditText mZipCodeText;
    private Spinner mTheatersSpinner;
    private ListView mMoviesList;
    private TextView mTheaterInfoText;
    /**
     * Loading dialog shown while a lookup runs. theaterUpdated dismisses it and sets it to null,
     * so it is dismissed only once.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Spinner position of the chosen theater, used as an index into mTheaters. It is reset to 0
     * each time a non-empty result is shown.
     */
    private int mTheaterPos;

    private InputMethodManager inputManager;

    private Button mSearchButton;
    private static String TAG = "SelectTheater";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_showtimes_movie_window);

        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        init();
    }

    /**
     * Builds the warning shown by theaterUpdated when a lookup returns no theaters. Any other id
     * goes to the default handling.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_NO_THEATER_FOUND:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.hint_no_theater_found), null);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapters drops their references to this activity as context.
        mTheatersSpinner.setAdapter(null);
        mMoviesList.setAdapter(null);
        String zipcode = mZipCodeText.getText().toString().trim();
        // Nothing is broadcast when no theaters are loaded. Otherwise the theater at mTheaterPos
        // is sent as a Serializable extra.
        Theater theater = mTheaters.isEmpty() ? null : mTheaters.get(mTheaterPos);
        if (theater != null) {
            Intent intent = new Intent(MovieView.BROADCAST_RELOAD_SHOWTIMES);
            intent.putExtra(EXTRA_ZIPCODE, zipcode);
            intent.putExtra(MovieView.EXTRA_SELECTED_THEATER, theater);
            sendBroadcast(intent);
        }

        super.onDestroy();
    }

    /**
     * Initializes the UI components of the activity.
     */
    private void init() {
        mTheatersSpinner = (Spinner) findViewById(R.id.theatersList_win);
        mTheaterInfoText = (TextView) findViewById(R.id.theaterInfo_win);
        mMoviesList = (ListView) findViewById(R.id.movieList_win);
        mSearchButton = (Button) findViewById(R.id.search_win);
        mSearchButton.setOnClickListener(searchClickListener);

        mZipCodeText = (EditText) findViewById(R.id.zip_win);

        // The list must exist before the worker thread below can deliver results, because
        // theaterUpdated clears it and fills it.
        mTheaterNames = new ArrayList<String>();

        String zipcode = getIntent().getStringExtra(EXTRA_ZIPCODE);
        mZipCodeText.setText(zipcode);
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.showtime_hint_loading_theater_and_movies), true);

        // The lookup starts off the UI thread. The client then starts its own request thread, and
        // results come back through theaterUpdated.
        new Thread() {
            public void run() {
                getTheatersInfos();
            }
        }.start();
    }

    private ArrayList<String> mTheaterNames;

    /**
     * With no names, the spinner and the movie list share a one-entry placeholder adapter, and the
     * info text asks for another zip code. Otherwise the spinner is filled from mTheaterNames and
     * set to the first entry, which leads onItemSelected to fill in the details.
     */
    protected void updateTheatersInfo() {
        if (mTheaterNames.size() <= 0) {
            String[] placeholder = {""};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, placeholder);
            mTheatersSpinner.setAdapter(adapter);
            mTheatersSpinner.setOnItemSelectedListener(this);

            mTheaterInfoText.setText(Html.fromHtml("<b>The ZipCode is <font color='#610B0B'>unavailable,</font>" +
                    "<br>so the information is <font color='#610B0B'>Inaccurate.</font>" +
                    "<br>Please input <font color='#610B0B'>another</font> ZipCode!</b>"));
            mMoviesList.setAdapter(adapter);
        } else {
            try {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, mTheaterNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mTheatersSpinner.setAdapter(adapter);
                mTheatersSpinner.setSelection(0);
                mTheaterPos = 0;
                mTheatersSpinner.setOnItemSelectedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
                getTheatersInfos();
            }
        }
    }

    /**
     * Shows the theater's name on one line and its address line below it, as built by
     * Theater.toString.
     */
    protected void upadateTheaterInfo(int position) {
        mTheaterInfoText.setText(mTheaters.get(position).toString());
    }

    protected void updateMoviesInfo(int position) {
        // The adapter is built over the theater's own movies list, so its rows follow that list.
        MovieItemAdapter movieAdapter = new MovieItemAdapter(this, R.layout.widget_showtimes_movie_item,
                mTheaters.get(position).movies);
        mMoviesList.setAdapter(movieAdapter);
    }

    /**
     * Queries the movie client for theaters near the entered zip code.
     */
    private void getTheatersInfos() {
        YahooMovieClient client = new YahooMovieClient();
        client.setListener(this);
        Config config = new Config();
        config.zipCode = mZipCodeText.getText().toString().trim();
        // Reads the zip field as it is at this moment, trimmed, and passes 30 as the count. The
        // reply arrives later through theaterUpdated.
        client.updateTheaters(config, 30);
    }

    /**
     * Call back function invoked when the movie client finishes retrieving
     * theaters information for the user specified zipcode.
     */
    public void theaterUpdated(final List<Theater> theaters) {
        // Called on the client's worker thread. The lists back the spinner's adapter, so they are
        // changed on the UI thread, with the views.
        runOnUiThread(new Runnable() {
            public void run() {
                // The old lists are cleared first. A null result therefore leaves both empty,
                // which brings up the no-theater dialog and the placeholder.
                mTheaters.clear();
                mTheaterNames.clear();
                if (theaters != null) {
                    // From here mTheaters refers to the client's own list rather than a copy.
                    mTheaters = theaters;
                    for (Theater t : theaters) {
                        mTheaterNames.add(t.name);
                    }
                }

                if (mTheaters.isEmpty()) {
                    showDialog(DIALOG_NO_THEATER_FOUND);
                }

                // The spinner is rebuilt before the loading dialog is dismissed.
                updateTheatersInfo();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mTheaterPos = position;
        // Errors are logged and swallowed. For example, when only the placeholder is shown,
        // selecting position 0 makes mTheaters.get(0) throw on the empty list, so the warning text
        // and the placeholder stay in place.
        try {
            upadateTheaterInfo(mTheaterPos);
            updateMoviesInfo(mTheaterPos);
        } catch (Exception e) {
            Log.e(TAG, "error onClick Thread");
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Adapter showing the name and showtimes of each movie.
     */
    private final class MovieItemAdapter extends ArrayAdapter<Movie> {
        /**
         * Layout resource inflated into each new row.
         */
        private int resourceId;
        public MovieItemAdapter(Context context,
                                int textViewResourceId,
                                List<Movie> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // A new row is a LinearLayout that wraps the inflated layout, and a recycled row is
            // that same wrapper. In both cases the name and time views are found beneath it.
            if (convertView == null) {
                row = new LinearLayout(getContext());
                LayoutInflater vi = LayoutInflater.from(getContext());
                vi.inflate(resourceId, row, true);
            } else {
                row = (LinearLayout) convertView;
            }

            Movie movie = getItem(position);
            TextView movieName = (TextView) row.findViewById(R.id.movie_name);
            TextView movieTimes = (TextView) row.findViewById(R.id.movie_times);

            movieName.setText(movie.name);
            movieTimes.setText(movie.showtime);

            return row;
        }
    }

    /**
     * Hides the keyboard, shows the loading dialog, and reruns the lookup on a new thread using
     * the current zip field text. The catch covers only a failure to start that thread.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            inputManager.hideSoftInputFromWindow(mZipCodeText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mProgressDialog = ProgressDialog.show(SelectTheater.this, null,
                    getString(R.string.showtime_hint_loading_theater_and_movies), true);

            try {
                new Thread() {
                    public void run() {
                        getTheatersInfos();
                    }
                }.start();
            } catch (Exception e) {
                Log.e(TAG, "error onClick Thread");
                mProgressDialog.dismiss();
            }
        }
    };
}
