/*
 * Feeds a RecyclerView with a country list: each row comes from the lib_item_country layout and
 * shows the country's flag and long name in the colours the caller passes. Holder keeps each row's
 * two views, so binding does not look them up again. A tap on a row calls the caller's
 * OnItemSelected with the country bound to that row.
 */
package com.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.model.Country;
import com.valtavo.vpnlib.R;

import java.util.List;

/**
 * The rows of the country pickers: flag and name; a tap hands the country to the listener.
 */
public class ListCountryAdapter extends RecyclerView.Adapter<ListCountryAdapter.Holder> {
    public interface OnItemSelected {
        void onSelect(Country country);
    }

    /**
     * The adapter keeps the given list without copying it, and the item count follows its size, so
     * the caller must notify the adapter after changing the list.
     */
    private final List<Country> countries;
    private final OnItemSelected listener;
    private final int backgroundColor;
    private final int textColor;

    public ListCountryAdapter(List<Country> countries, OnItemSelected listener, int backgroundColor, int textColor) {
        this.countries = countries;
        this.listener = listener;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the row take the parent's layout parameters.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lib_item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Country country = countries.get(position);
        // Both colours are set on every bind, so a recycled row always shows this adapter's
        // colours.
        holder.itemView.setBackgroundColor(backgroundColor);
        holder.name.setTextColor(textColor);
        holder.name.setText(country.getCountryLong());
        // getFlag gives null when the app has no flag_ drawable, and null clears the image instead
        // of leaving a recycled row's old flag.
        holder.flag.setImageDrawable(country.getFlag(holder.itemView.getContext()));
        // A new listener is set on each bind, so it reports the country now bound to this row, not
        // the one a recycled row showed before.
        holder.itemView.setOnClickListener(view -> listener.onSelect(country));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.item_flag);
            name = itemView.findViewById(R.id.item_name);
        }
    }
}
