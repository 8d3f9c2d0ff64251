/*
 * Disconnect screen on the library base class: it supplies the layout and asks the ad helper to
 * show an ad after the base onCreate.
 */
package com.dorteno.proxy.vpn.fast.vpnmaster;

import android.os.Bundle;

import com.android.activity.LibDisconnectActivity;
import com.android.lib.ad.AdsHelper;

public class DisconnectAc extends LibDisconnectActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.disconnect;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsHelper.getInstance().show(this);
    }
}
