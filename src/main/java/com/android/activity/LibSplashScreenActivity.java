/*
 * Splash screen that races an interstitial ad against a fixed delay before it opens the main
 * activity. If the ad loads first, it is shown and the main screen opens when the ad closes. If
 * loading fails, the main screen opens at once. Otherwise the delayed task opens it after
 * getTimeWaitAd milliseconds. isAdShow and isFinish keep the delayed task from opening the main
 * screen over a visible ad or a second time.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public abstract class LibSplashScreenActivity extends Activity {
    private InterstitialAd mInterstitialAd;
    private boolean isFinish = false;
    private boolean isAdShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        loadAds();

        isFinish=false;
        isAdShow=false;
        // Skipped if startMain has already run, if the activity is finishing, or if an ad is
        // showing. In that last case onAdClosed opens the main screen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(!isFinish&&!isFinishing()) { if(!isAdShow) startMain();}
        },getTimeWaitAd());
    }

    /**
     * The default wait is 7000 ms, that is 7 seconds. Subclasses may override it.
     */
    protected int getTimeWaitAd() {
        return 7000;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadAds() {
        MobileAds.initialize(getApplicationContext(), getAdmodAppId());
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getAdmodSplashId());
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override public void onAdLoaded() {
                super.onAdLoaded();
                // Too late once the fallback timer opened the main screen or the user left.
                if(isFinishing()) return;
                isAdShow=true;
                mInterstitialAd.show();
            }
            @Override public void onAdClicked() {super.onAdClicked();}
            @Override public void onAdClosed() {
                Log.d("ICT","SplashScreenActivity onAdClosed ");
                startMain();
            }
            @Override public void onAdOpened() {super.onAdOpened();}
            @Override public void onAdImpression() {super.onAdImpression();}
            // A failed load opens the main screen right away instead of waiting for the delay. The
            // isFinishing check skips the call once the delay has already done it.
            @Override public void onAdFailedToLoad(int errorCode) {if(!isFinishing()) startMain();}
        });    }

    protected abstract String getAdmodSplashId();

    protected abstract String getAdmodAppId();

    /**
     * finish() makes later isFinishing checks true, so the delayed task and the ad callbacks see
     * that the main screen is already open.
     */
    public void startMain() {
        startActivity(new Intent(getApplicationContext(), getMainActivity()));
        finish();
        isFinish =true;
    }

    protected abstract Class getMainActivity();

    protected abstract int getLayoutId();
}
