/*
 * Main VPN screen: the library base activity runs the connection flow and calls onConnecting,
 * onConnected and onDisconected, which this class uses to set the status text and to show or hide
 * the download, upload and duration icons. It also supplies the server URL, layout, policy link,
 * contact address and the country-select and disconnect screens, and loads a banner plus a
 * full-screen ad.
 */
package com.dorteno.proxy.vpn.fast.vpnmaster;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.activity.LibDisconnectActivity;
import com.android.activity.LibMainActivity;
import com.android.activity.LibSelectCountryActivity;
import com.android.lib.ad.AdsHelper;

public class MainAc extends LibMainActivity {


    @Override
    protected void onResume() {
        super.onResume();
        // Loads the "full_connect" full-screen ad on every resume, so a load has been requested
        // before onConnected can show it.
        AdsHelper.getInstance().loadFull( getApplicationContext(), "full_connect");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout adView = findViewById(R.id.adView);
        AdsHelper.getInstance().loadBanner(adView, "banner_main");

        // The traffic and duration icons start hidden; only onConnected makes them visible again.
        setVisible(false, R.id.iv_download, R.id.iv_upload, R.id.iv_duration);

        TextView status = findViewById(R.id.tv_status);
        // A tap on the status text is forwarded as a click on the connect button.
        status.setOnClickListener(view -> findViewById(R.id.main_btnConnect).performClick());
    }

    @Override
    protected String getServer() {
        return "https://203.0.113.10/datavpn/vpn.php";
    }

    @Override
    protected Class<? extends LibSelectCountryActivity> getSelectCountryClass() {
        return SelectAc.class;
    }

    @Override
    protected Class<? extends LibDisconnectActivity> getDisconnectClass() {
        return DisconnectAc.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected void onConnected(boolean fastOnConnected) {
        super.onConnected(fastOnConnected);
        setVisible(true, R.id.iv_download, R.id.iv_upload, R.id.iv_duration);
        findViewById(R.id.tv_status, TextView.class).setText("CONNECTED");

        // The ad is shown, and the next one loaded, only when fastOnConnected is false; a true
        // value skips both.
        if (!fastOnConnected) {
            Log.d("ICT_", "onConnected: ");
            AdsHelper.getInstance().show(this);
            AdsHelper.getInstance().loadFull( getApplicationContext(), "full_connect");
        }
    }

    @Override
    protected void onConnecting() {
        super.onConnecting();
        setVisible(false, R.id.iv_download, R.id.iv_upload, R.id.iv_duration);
        findViewById(R.id.tv_status, TextView.class).setText("CONNECTING...");
    }

    @Override
    protected void onDisconected(boolean fastConnect) {
        super.onDisconected(fastConnect);
        setVisible(false, R.id.iv_download, R.id.iv_upload, R.id.iv_duration);
        findViewById(R.id.tv_status, TextView.class).setText("CONNECT");
    }

    @Override
    protected String getPolicyLink() {
        return "https://policy.example/privacy";
    }

    @Override
    protected String getEmail() {
        return "support@contact.example";
    }
}
