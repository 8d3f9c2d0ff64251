package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service (not served; it is not rebuilt): an ad that never fills.
 */
public class MobileAds {

    public static void initialize(Context context) {
        Log.i("Ads", "initialized, no ads are served");
    }

    public static void initialize(Context context, String appId) {
        initialize(context);
    }
}
