/*
 * Stores and reads longs and strings under keys in one private SharedPreferences file. Writes use
 * apply, so a value can be read at once in the same process, while the disk write finishes later.
 */
package com.valtavo.vpnlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's small key-value store: one SharedPreferences file for the VPN state, the server
 * list and the screens' choices.
 */
public class Saver {
    private static final String NAME = "vpnlib";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void write(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void write(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * The default is returned only when the key is absent. A key written as a string must be read
     * with readString, because SharedPreferences rejects a read of another type.
     */
    public static long readLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static String readString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void clear(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
