/*
 * Binds hourly forecast points to RecyclerView rows showing time, temperature, rain chance and
 * icon. The row count is fixed at 24 whatever the list size, so only the first 24 entries appear
 * and the list must hold at least that many. Temperature text and the icon's drawable id come from
 * the shared WeatherController; the time and percentage are formatted here.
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

public class HourlyWeatherAdapter extends RecyclerView.Adapter<HourlyWeatherAdapter.ViewHolder> {

    private Context context;
    private List<HourlyDataModel> data;
    private WeatherController weatherController;

    HourlyWeatherAdapter (List<HourlyDataModel> data, Context context, WeatherController weatherController) {

        this.data = data;
        this.context = context;
        this.weatherController = weatherController;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hourly, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        String temp = weatherController.temperatureConversion(data.get(position).temperature);
        // Scales the fraction to a whole percent: 0.374 becomes 37.4, rounds to 37 and is shown as
        // 37%.
        String rainProb = Math.round(data.get(position).rainProbability * 100) + "%";
        // The pattern h:mm a gives a 12-hour time such as 3:00 PM, in the device's default time
        // zone; Date again needs seconds times 1000.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Resources resources = context.getResources();
        int resourceId = weatherController.getIconDrawable(data.get(position).weatherIcon);

        viewHolder.tvTemperature.setText(temp);
        viewHolder.tvTime.setText(simpleDateFormat.format(new Date(data.get(position).unixTime * 1000)));
        viewHolder.tvRainProb.setText(rainProb);
        viewHolder.ivIcon.setImageDrawable(resources.getDrawable(resourceId));

        // Unlike in the daily adapter, position is not shifted here, so the last row is
        // getItemCount() - 1, that is 23.
        viewHolder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        // With this fixed count, data.get(position) throws IndexOutOfBoundsException if the list
        // holds fewer than 24 entries.
        return 24;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivIcon;
        private TextView tvTemperature, tvRainProb, tvTime;
        private View divider;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTemperature = itemView.findViewById(R.id.tv_hour_temp);
            tvTime = itemView.findViewById(R.id.tv_hour_time);
            tvRainProb = itemView.findViewById(R.id.tv_hour_rain);
            ivIcon = itemView.findViewById(R.id.iv_hour_icon);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
