/*
 * Reports LEVEL_CONNECTED as soon as a start names an added profile, whereas the core's service
 * launches the OpenVPN process and reports levels as the connection progresses.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import com.valtavo.vpnlib.VpnManager;
import com.valtavo.vpnlib.VpnNotifyConfig;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN core's VpnService (the core is not served); it moves no packets. A
 * start with a known profile reports LEVEL_CONNECTED, stopVPN reports LEVEL_NOTCONNECTED, each
 * as the VPN_STATUS broadcast with the level under "status", and its notification follows
 * VpnManager.config.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.profileUUID";
    private static final String CHANNEL = "openvpn_status";
    private static final int NOTIFICATION_ID = 1;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            report(ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS");
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent makes this stub stop itself, where the core's service would load the last
        // connected profile again.
        VpnProfile profile = intent == null ? null : ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE));
        if (profile == null) {
            stopSelf();
        } else {
            report(ConnectionStatus.LEVEL_CONNECTED, "CONNECTED");
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    private void report(ConnectionStatus level, String state) {
        VpnStatus.updateStateString(state, "", 0, level);
        showNotification(level == ConnectionStatus.LEVEL_CONNECTED);
        Intent status = new Intent(VpnManager.BROADCAST_ACTION);
        status.putExtra("status", level.name());
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            // the session's traffic: this stand-in moves no packets
            status.putExtra("download_session", "0 B");
            status.putExtra("upload_session", "0 B");
        }
        sendBroadcast(status);
    }

    private void showNotification(boolean connected) {
        VpnNotifyConfig config = VpnManager.config;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN status", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, config.getActivity()), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(connected ? config.getConnectedIcon() : config.getNotConnectedIcon())
                .setContentTitle(connected ? "VPN connected" : "VPN not connected")
                .setContentIntent(open)
                .setOngoing(connected)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
