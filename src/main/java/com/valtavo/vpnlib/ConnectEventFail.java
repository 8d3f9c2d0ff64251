package com.valtavo.vpnlib;

/**
 * Posted on EventBus when a server config fails to load, or when a started VPN has not connected
 * in time and was stopped.
 */
public class ConnectEventFail {
}
