/*
 * Lazily created singleton around the OpenVPN for Android core: it decodes a Base64 config into a
 * VpnProfile, asks for VPN consent or launches the tunnel, and turns status broadcasts into
 * EventBus ConnectEvent and ConnectEventFail posts. setConfig must run before startVpn, which
 * reads the static config. onResume binds OpenVPNService and registers the status receiver;
 * onPause undoes both. A watchdog thread plus a launch token bound each launch to two minutes.
 */
package com.valtavo.vpnlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class VpnManager {
    private static VpnManager ourInstance;
    /**
     * Request code for the system VPN consent screen; the calling activity receives it in
     * onActivityResult.
     */
    public static final int START_VPN_PROFILE = 70;
    /**
     * Set once by setConfig and read by startVpn and TimeoutWorker, so it must be set before
     * either runs.
     */
    public static VpnNotifyConfig config;
    /**
     * Service binder stored by mConnection when binding completes and cleared on disconnect;
     * stopVpn reaches the service only after it is set.
     */
    private static IOpenVPNServiceInternal.Stub mVPNService;
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver trafficReceiver;
    private VpnProfile vpnProfile;
    private boolean isBindedService;
    private OnTrafficUpdate trafficListener;
    /**
     * True from a tunnel launch until a LEVEL_CONNECTED broadcast; meanwhile NOT_CONNECTED
     * broadcasts are not reported, so a launch in progress is not posted as a disconnect.
     */
    private boolean waitConnect = false;
    /**
     * Start time of the latest launch; a watchdog acts only while its captured copy still equals
     * this value.
     */
    private long connectToken;
    private Thread waitThread;

    public interface OnTrafficUpdate {
        void onUpdate(String download, String upload);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mVPNService = (IOpenVPNServiceInternal.Stub) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            mVPNService = null;
        }

    };

    private VpnManager() {
    }

    public static VpnManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new VpnManager();
        }
        return ourInstance;
    }

    /**
     * Later calls are ignored, so whichever config arrives first stays for the whole process.
     */
    public static void setConfig(VpnNotifyConfig config) {
        if (VpnManager.config == null) {
            VpnManager.config = config;
        }
    }

    /**
     * Marks the connected profile disconnected in ProfileManager first; if no service binder has
     * been delivered yet, only that profile state changes.
     */
    public void stopVpn(Context context) {

        ProfileManager.setConntectedVpnProfileDisconnected(context);


        if (mVPNService != null) {
            try {
                mVPNService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * On a config that fails to load, posts ConnectEventFail and stops. Otherwise fills the
     * allowed-apps set, then either requests consent or launches the tunnel with a watchdog.
     */
    public void startVpn(Context context, String config) {
        if (!loadVpnProfile(context, config)) {
            EventBus.getDefault().post(new ConnectEventFail());
            return;
        }

        // Returns an Intent while user consent is still needed and null once it is granted.
        Intent intent = VpnService.prepare(context);
        String[] disableApps = VpnManager.config.getDisableAppList();
        // A null or empty list is skipped; each entry is trimmed before it is added.
        if (disableApps != null && disableApps.length > 0) {
            for (String item : disableApps) {
                vpnProfile.mAllowedAppsVpn.add(item.trim());
            }
        }
        vpnProfile.mAllowedAppsVpn.add(context.getPackageName());
        vpnProfile.mAllowedAppsVpn.add("com.google.android.gms");

        // Consent path: only an Activity context can open the screen; with any other context
        // nothing is launched and no tunnel starts in this call.
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, START_VPN_PROFILE);
                }
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            VPNLaunchHelper.startOpenVpn(vpnProfile, context);
            waitConnect = true;
            // The chained assignment stores one timestamp in both the field and the local that the
            // watchdog captures.
            long tempToken = connectToken = System.currentTimeMillis();
            // Interrupting the previous watchdog ends its sleep through InterruptedException, so
            // it exits without stopping anything.
            if (waitThread != null) {
                waitThread.interrupt();
            }

            // Gives up the attempt if it is still not connected after two minutes
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(120);
                        // Example: launch A sets token 1000 and launch B sets 5000; A's thread, if
                        // it still wakes, sees 1000 ≠ 5000 and does nothing.
                        if (tempToken == connectToken) {
                            if (!isConnected()) {
                                stopVpn(context);
                                EventBus.getDefault().post(new ConnectEventFail());
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            waitThread.start();
        }
    }


    /**
     * Decodes the Base64 text, parses it as an OpenVPN config, stores the result in vpnProfile and
     * registers it with ProfileManager. Returns false on null or malformed Base64 and on a parse
     * or read error.
     */
    private boolean loadVpnProfile(Context context, String config) {
        byte[] data = null;

        try {
            data = Base64.decode(config, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ConfigParser cp = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
            ProfileManager.getInstance(context).addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Registers a new status receiver on every call, so each call must be paired with onPause on
     * the same activity.
     */
    public void onResume(AppCompatActivity activity) {
        // Bind the service
        Intent intent = new Intent(activity, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        isBindedService = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("status");
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException if the status extra is missing.
                ConnectionStatus connectionStatus = ConnectionStatus.valueOf(status);
                switch (connectionStatus) {
                    // Clears waitConnect so that later NOT_CONNECTED statuses are reported; all
                    // other levels fall through and are ignored.
                    case LEVEL_CONNECTED:
                        waitConnect = false;
                        EventBus.getDefault().post(new ConnectEvent(true, null, null));
                        Log.d("ICT", "onReceive: connected");
                        break;
                    case LEVEL_NOTCONNECTED:
                        // When the broadcast lacks session byte counts, the values read via Saver
                        // under traffic_in and traffic_out are used, and these may also be null.
                        if (!waitConnect) {
                            String download = intent.getStringExtra("download_session");
                            String upload = intent.getStringExtra("upload_session");
                            if (download == null) {
                                download = Saver.readString(context, "traffic_in", null);
                            }
                            if (upload == null) {
                                upload = Saver.readString(context, "traffic_out", null);
                            }
                            EventBus.getDefault().post(new ConnectEvent(false, download, upload));
                            Log.d("ICT", "onReceive: disconnected " + download + "  " + upload);
                        }
                        break;
                }
            }
        };
        activity.registerReceiver(statusReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    /**
     * Unbinds only if onResume's bind succeeded. unregisterReceiver throws for a receiver that is
     * not registered, for example when onPause runs twice, so each call is guarded.
     */
    public void onPause(AppCompatActivity activity) {
        if (isBindedService) {
            isBindedService = false;
            activity.unbindService(mConnection);
        }
        try {
            activity.unregisterReceiver(trafficReceiver);
        } catch (Exception ignored) {

        }
        try {
            activity.unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {

        }

    }

    public void registerTrafficUpdate(OnTrafficUpdate trafficListener) {
        this.trafficListener = trafficListener;
    }

    /**
     * Returns true when no consent Intent is needed. Otherwise it records the waiting-for-user
     * state and returns false without showing anything.
     */
    public boolean checkVpnAvailable(Context context) {
        Intent intent = null;
        try {
            intent = VpnService.prepare(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            return false;
        }
        return true;
    }

    /**
     * Opens the consent screen only while consent is still missing, with the same error logging as
     * startVpn when no handler exists.
     */
    public void startRequestActivity(AppCompatActivity activity) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                activity.startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        }
    }

    /**
     * Reads VpnStatus's static state, so no service binding is needed.
     */
    public boolean isConnected() {
        return  VpnStatus.isVPNActive();
    }
}
