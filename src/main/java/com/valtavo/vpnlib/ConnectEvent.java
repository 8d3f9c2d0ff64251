package com.valtavo.vpnlib;

/**
 * Posted on EventBus when the VPN connects or disconnects. in and out are the session's
 * downloaded and uploaded traffic; onResume marks a screen's own replay of the current state.
 */
public class ConnectEvent {
    public boolean isConnect;
    public boolean onResume;
    public String in;
    public String out;

    public ConnectEvent(boolean isConnect, String in, String out) {
        this.isConnect = isConnect;
        this.in = in;
        this.out = out;
    }

    public ConnectEvent(boolean isConnect, boolean onResume) {
        this.isConnect = isConnect;
        this.onResume = onResume;
    }
}
