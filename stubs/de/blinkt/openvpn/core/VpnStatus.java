package de.blinkt.openvpn.core;

import android.util.Log;

/**
 * Stand-in for the OpenVPN core's status (the core is not served): the last state and level,
 * written to the log.
 */
public class VpnStatus {
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        VpnStatus.level = level;
        Log.i("VpnStatus", state + " " + message + " " + level);
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error, resource " + resId);
    }

    public static boolean isVPNActive() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }
}
