/*
 * Application entry point that installs the VPN library's notification config before the base
 * onCreate and the ad setup run. The config sets MainAc as the activity, an app list, the launcher
 * icon for both connection states, and a six-hour connection timeout.
 */
package com.dorteno.proxy.vpn.fast.vpnmaster;

import android.app.Application;

import com.android.lib.ad.AdsHelper;
import com.android.lib.utils.FirebaseHelper;
import com.valtavo.vpnlib.VpnManager;
import com.valtavo.vpnlib.VpnNotifyConfig;

public class App extends Application {
    @Override
    public void onCreate() {
        FirebaseHelper.doTracking = true;
        // setConfig keeps only the first config it receives, so this must run before any other
        // code sets one.
        VpnManager.setConfig(new VpnNotifyConfig() {
            @Override
            public Class getActivity() {
                return MainAc.class;
            }

            @Override
            public String[] getDisableAppList() {
                // VpnManager.startVpn adds each of these, trimmed, to the profile's
                // mAllowedAppsVpn set.
                return new String[]{getPackageName(), "com.google.android.gms", "com.android.vending"};
            }

            @Override
            public int getConnectedIcon() {
                return R.mipmap.ic_launcher;
            }

            @Override
            public long getConnectionTimeOut() {
                // 6 × 60 × 60 × 1000 = 21,600,000 ms, which fits in an int before widening to
                // long; TimeoutWorker compares elapsed time against it.
                return 6 * 60 * 60 * 1000;
            }

            @Override
            public int getNotConnectedIcon() {
                return R.mipmap.ic_launcher;
            }
        });

        super.onCreate();
        AdsHelper.getInstance().onApplicationCreate(this);
    }
}
