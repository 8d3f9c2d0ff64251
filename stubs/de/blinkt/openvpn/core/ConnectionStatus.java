package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN core's connection levels (the core is not served).
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
