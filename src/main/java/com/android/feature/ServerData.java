package com.android.feature;

import android.content.Context;
import android.util.Log;

import com.android.event.EventSync;
import com.android.model.Country;
import com.valtavo.vpnlib.Saver;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The server list. The server answers a JSON array of objects with countryShort, countryLong and
 * configDatas; the text is kept in Saver and read back as Country objects.
 */
public class ServerData {
    private static final String KEY_LIST = "server_list";
    public static volatile boolean isSyncing = false;

    /**
     * Fetches the list in the background, keeps it when it parses and then posts EventSync. A
     * failed fetch keeps the list from before.
     */
    public static void syncData(Context context, String url) {
        if (isSyncing) {
            return;
        }
        isSyncing = true;
        new Thread(() -> {
            try {
                String data = fetch(url);
                parse(data);
                Saver.write(context, KEY_LIST, data);
                EventBus.getDefault().post(new EventSync());
            } catch (IOException | JSONException e) {
                Log.e("ServerData", "syncData: " + e);
            } finally {
                isSyncing = false;
            }
        }).start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static List<Country> parse(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        List<Country> countries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            countries.add(new Country(item.getString("countryShort"), item.getString("countryLong"), item.getString("configDatas")));
        }
        return countries;
    }

    /**
     * The kept list, or null before a list was kept.
     */
    public static List<Country> getListCountry(Context context) {
        String data = Saver.readString(context, KEY_LIST, null);
        if (data == null) {
            return null;
        }
        try {
            return parse(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The country saved under current_country, else the first of the list; null without a list.
     */
    public static Country getCountry(Context context) {
        List<Country> countries = getListCountry(context);
        if (countries == null || countries.isEmpty()) {
            return null;
        }
        String current = Saver.readString(context, "current_country", null);
        for (Country country : countries) {
            if (country.getCountryShort().equalsIgnoreCase(current)) {
                return country;
            }
        }
        return countries.get(0);
    }
}
