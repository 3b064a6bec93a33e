/*
 * Shows the forecast days for one widget instance as a list. onCreate reads the instance id and a
 * serialized List<Weather> from the launching Intent and throws if the list is absent. The adapter
 * then binds each Weather to a row view. The Celsius/Fahrenheit choice is read from the database
 * once, when the adapter is built, so a later unit change needs a new adapter to show.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.freshface.R;

import java.util.List;

public class WeatherForecast extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing. isUseCelsius then finds no row and the list
        // shows Fahrenheit.
        mInstanceId = intent.getIntExtra(WeatherView.KEY_INSTANCE_ID, -1);
        // An unchecked cast. The extra must have been put as a serialized List of Weather.
        mWeathers = (List<Weather>) intent.getSerializableExtra(WeatherView.KEY_WEATHER_LIST);
        if (mWeathers == null) {
            throw new IllegalArgumentException("Weather list can't be null");
        }

        getListView().setAdapter(new WeatherAdapter(this, mWeathers, mInstanceId));
    }

    private int mInstanceId;
    private List<Weather> mWeathers;

    private final static class WeatherAdapter extends BaseAdapter {

        public WeatherAdapter(Context context, List<Weather> objects, int instanceId) {
            mInstanceId = instanceId;
            mWeathers = objects;
            mInflater = LayoutInflater.from(context);
            mUseCelsius = WeatherDBUtil.isUseCelsius(context, mInstanceId);
        }

        private List<Weather> mWeathers;
        private LayoutInflater mInflater = null;
        private int mInstanceId;
        private boolean mUseCelsius;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // Reuses the recycled row view when one is passed in. Every field is set again below,
            // so stale values from an earlier position do not remain.
            if (convertView != null) {
                v = convertView;
            } else {
                v = mInflater.inflate(R.layout.list_item_weather, null);
            }

            Weather info = (Weather) getItem(position);

            ImageView ivWeather = (ImageView) v.findViewById(R.id.iv_weather_icon);
            // iconId is used directly as an array index and must lie within WEATHER_ICONS.
            ivWeather.setImageResource(WeatherView.WEATHER_ICONS[info.iconId]);

            TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
            // Shows the date alone, or "date, dayOfWeek" when a weekday is present.
            if (TextUtils.isEmpty(info.dayOfWeek)) {
                tvDate.setText(info.date);
            } else {
                tvDate.setText(String.format("%s, %s", info.date, info.dayOfWeek));
            }

            TextView tvCondition = (TextView) v.findViewById(R.id.tv_condition);

            final int low;
            final int high;
            final String metric;
            
            // Stored temperatures are treated as Fahrenheit and are converted only when Celsius is
            // selected.
            low = useCelsius() ? WeatherUtil.Fah2Cel(info.lowTemp) : info.lowTemp;
            high = useCelsius() ? WeatherUtil.Fah2Cel(info.highTemp) : info.highTemp;
            metric = useCelsius() ? "℃" : "℉";

            // The wind part is added only when both speed and direction are non-empty. For
            // example, low 50, high 68 in Fahrenheit, "Sunny", "NW" and "10" give "50℉ ~ 68℉,
            // Sunny, NW at 10 mph".
            if (!TextUtils.isEmpty(info.windSpeed) && !TextUtils.isEmpty(info.windDirection)) {
                tvCondition.setText(String.format("%d%s ~ %d%s, %s, %s at %s mph", low, metric, high, metric,
                        info.condition, info.windDirection, info.windSpeed));
            } else {
                tvCondition.setText(String.format("%d%s ~ %d%s, %s", low, metric, high, metric, info.condition));
            }
            
            return v;
        }

        @Override
        public int getCount() {
            return mWeathers.size();
        }

        @Override
        public Object getItem(int position) {
            return mWeathers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are stable only while the list is unchanged.
            return position;
        }

        private boolean useCelsius() {
            return mUseCelsius;
        }
    }
}
