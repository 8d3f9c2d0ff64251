package com.valtavo.vpnlib;

/**
 * What the app tells the VPN library: the screen its notification opens, its icons, the apps
 * that bypass the tunnel and how long a connection may last.
 */
public interface VpnNotifyConfig {
    Class getActivity();

    String[] getDisableAppList();

    int getConnectedIcon();

    long getConnectionTimeOut();

    int getNotConnectedIcon();
}
