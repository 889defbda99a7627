/*
 * Shows each City as a card with its name and its picture, which Picasso loads from the server
 * root plus the city's picture path, cropped to fill the image view and replaced by a system error
 * icon when loading fails. Tapping a card starts BelanjaActivity with the city's id and the
 * service id, read at tap time from shared preferences. The view holder is CityFoodActivity's, so
 * this adapter relies on its tvCity, ivCity and cvItem fields.
 */
package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.BelanjaActivity;
import com.quameto.forcustomers.CityFoodActivity.ItemViewHolder;
import com.quameto.forcustomers.R;
import com.quameto.forcustomers.model.City;
import com.quameto.forcustomers.utils.Constants;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * RecyclerView adapter for city cards, on CityFoodActivity's view holder. A tap opens the
 * categories of the chosen service in that city.
 */
public class CityListViewAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private Context context;
    private List<City> cityList;

    public CityListViewAdapter(List<City> cityList, Context context) {
        this.cityList = cityList;
        this.context = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_city, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Final so that the click listener below captures the city of this binding.
        final City item = cityList.get(position);
        holder.tvCity.setText(item.getName());

        Picasso.with(context)
                .load(Constants.rootUrl + item.getPicture())
                .fit()
                .centerCrop()
                .error(android.R.drawable.stat_notify_error)
                .into(holder.ivCity);

        // A new listener is set on every bind and replaces the one from the holder's previous
        // position, so a recycled card opens the city it now shows.
        holder.cvItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is the one Home stored in value_apps (an int, 0 when missing), sent
                // as a string because BelanjaActivity reads both extras with getString.
                int serviceId = context.getSharedPreferences("value_apps", Context.MODE_PRIVATE).getInt("service_id", 0);
                Intent intent = new Intent(context, BelanjaActivity.class);
                intent.putExtra("service_id", String.valueOf(serviceId));
                intent.putExtra("city_id", item.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards instead of throwing.
        if (cityList != null)
            return cityList.size();
        else
            return 0;
    }
}
