/*
 * Wraps Google Mobile Ads behind one shared instance. onApplicationCreate initializes the SDK.
 * loadFull keeps a single interstitial and requests its ad. show displays that ad only when it has
 * loaded and then drops it. loadBanner adds a banner view to a given layout and requests its ad.
 */
package com.android.lib.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * The app's ads: one interstitial kept loading until it is shown, and banners. The callers' keys
 * are the ad unit ids.
 */
public class AdsHelper {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static AdsHelper instance;
    private InterstitialAd interstitialAd;

    public static AdsHelper getInstance() {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    public void onApplicationCreate(Application application) {
        MobileAds.initialize(application);
    }

    /**
     * Returns early only while a loaded ad is waiting. Otherwise it replaces any earlier
     * interstitial, including one still loading, with a fresh request.
     */
    public void loadFull(Context context, String adUnitId) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            return;
        }
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial when one has loaded; otherwise nothing happens.
     */
    public void show(Activity activity) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Dropping the shown ad makes the next loadFull build a new one instead of returning
            // early.
            interstitialAd = null;
        }
    }

    /**
     * Each call adds another AdView, so calling it twice on one container shows two banners.
     */
    public void loadBanner(LinearLayout container, String adUnitId) {
        AdView adView = new AdView(container.getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
