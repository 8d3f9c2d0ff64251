package com.android.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One server of the list: its country code and name, and its OpenVPN config as base64 text.
 */
public class Country {
    private final String countryShort;
    private final String countryLong;
    private final String configDatas;

    public Country(String countryShort, String countryLong, String configDatas) {
        this.countryShort = countryShort;
        this.countryLong = countryLong;
        this.configDatas = configDatas;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getConfigDatas() {
        return configDatas;
    }

    /**
     * The drawable named flag_ and the lowercase code, or null when the app has none.
     */
    public Drawable getFlag(Context context) {
        int id = context.getResources().getIdentifier("flag_" + countryShort.toLowerCase(), "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
