package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the OpenVPN core's profile (the core is not served): what ConfigParser read from
 * a config, and the apps the app lists for the tunnel.
 */
public class VpnProfile {
    public final String mUuid = UUID.randomUUID().toString();
    public String mServerName;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
}
