package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN core's profile store (the core is not served): the profiles added in
 * this run.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.mUuid, profile);
    }

    synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    /**
     * The core forgets here the profile to reconnect at boot; this stand-in keeps none.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
