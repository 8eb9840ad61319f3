/*
 * Shows each forecast day after the first as a RecyclerView row with its date, high and low,
 * summary and icon. Adapter positions are shifted by one into the list, so index 0 (today) never
 * appears as a row. Temperature text comes from the shared WeatherController. Each icon is found
 * as a drawable whose name is derived from the icon string.
 */
package com.daltevo.simpleweather;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DailyWeatherAdapter extends RecyclerView.Adapter<DailyWeatherAdapter.ViewHolder> {

    private Context context;
    private List<DailyDataModel> data;
    private WeatherController weatherController;

    DailyWeatherAdapter (List<DailyDataModel> data, Context context, WeatherController weatherController) {

        this.data = data;
        this.context = context;
        this.weatherController = weatherController;
    }


    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_daily, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // The first day (today) is skipped
        position++;

        String temp = weatherController.temperatureConversion(data.get(position).tempMax)
                + "  " + weatherController.temperatureConversion(data.get(position).tempMin);
        viewHolder.tvTemp.setText(temp);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        // unixDate is in seconds, but Date wants milliseconds.
        Date date = new Date(data.get(position).unixDate * 1000);
        viewHolder.tvDate.setText(simpleDateFormat.format(date));
        viewHolder.tvSummary.setText(data.get(position).summary);
        Resources resources = context.getResources();
        // Android resource names allow only letters, digits and underscores, so an icon value a-b
        // is looked up as the drawable a_b.
        final int resourceId = resources.getIdentifier(data.get(position).weatherIcon.replace("-", "_"),
                "drawable", context.getPackageName());
        viewHolder.ivIcon.setImageDrawable(resources.getDrawable(resourceId));

        // position is already shifted, so it equals getItemCount() (size - 1) only for the last
        // list entry, whose divider is hidden; with 8 days, index 7 hides it.
        viewHolder.divider.setVisibility(position == getItemCount() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // One less than the list size because today's entry is skipped.
        return data.size() - 1;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row, not on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View divider;
        ImageView ivIcon;
        TextView tvTemp, tvSummary, tvDate;
        ViewHolder (@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_day);
            tvTemp = itemView.findViewById(R.id.tv_day_temp);
            tvSummary = itemView.findViewById(R.id.tv_summary);
            ivIcon = itemView.findViewById(R.id.iv_day_weather_icon);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
