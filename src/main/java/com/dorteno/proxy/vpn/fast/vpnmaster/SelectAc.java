/*
 * Country selection screen that inherits everything from LibSelectCountryActivity.
 */
package com.dorteno.proxy.vpn.fast.vpnmaster;

import com.android.activity.LibSelectCountryActivity;

public class SelectAc extends LibSelectCountryActivity {

}
