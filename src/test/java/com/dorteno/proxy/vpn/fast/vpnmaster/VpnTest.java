/*
 * Tests the main screen MainAc through connect, disconnect, timeout, failure, notification and
 * bad-config paths under Robolectric, with Host acting as Android, the user and the server. Each
 * test starts from launch, which serves the server list, resets WorkManager, creates and binds the
 * VPN service, sets up the screen and waits for the list sync. The assertions expect the Japan
 * entry ("jp") to be the chosen server. close then stops any VPN and tears down the screen and
 * service, so every test starts disconnected. The tests observe status and button texts, saved
 * values, unique work, analytics log lines and started intents.
 */
package com.dorteno.proxy.vpn.fast.vpnmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.worker.TimeoutWorker;
import com.valtavo.vpnlib.ConnectEventFail;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OpenVPNService> vpn;
    private ActivityController<MainAc> main;
    private View connect;

    @Before
    public void launch() throws Exception {
        Host.startServerList();
        Host.startWorkManager();
        // The binder is registered before the screen is set up, so any bind the screen makes while
        // starting already receives it.
        vpn = Host.vpnService();
        main = Robolectric.buildActivity(MainAc.class).setup();
        // Waits up to 1000 rounds of 10 ms for the fetch, then runs the main looper so the sync
        // result reaches the screen.
        Host.awaitSync();
        connect = main.get().findViewById(R.id.main_btnConnect);
    }

    @After
    public void close() {
        // Stops a VPN a test may have left running before the screen and service are destroyed.
        VpnManager.getInstance().stopVpn(app);
        main.pause().stop().destroy();
        vpn.destroy();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private WorkInfo.State timeoutWork() throws Exception {
        // get() blocks on the future; with no work under the unique name "timeout", get(0) throws
        // on the empty list.
        return WorkManager.getInstance().getWorkInfosForUniqueWork("timeout").get().get(0).getState();
    }

    @Test
    public void connectAsksPermissionThenConnects() throws Exception {
        Host.tapConnectAndAgree(main, connect);
        assertEquals("CONNECTING...", text(R.id.tv_status));
        assertEquals("CONNECTING", text(R.id.main_btnConnect));
        assertEquals(WorkInfo.State.ENQUEUED, timeoutWork());

        Host.runStartedService(vpn);
        assertEquals("CONNECTED", text(R.id.tv_status));
        assertEquals("DISCONNECT", text(R.id.main_btnConnect));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_ClockViewDuration).getVisibility());
        // The stub analytics logs each event as its name, a space, then its params.
        String connected = Host.analytics().stream().filter(event -> event.startsWith("connected_jp ")).findFirst().get();
        // Removing every non-digit joins all digits in the line into one number, so a line whose
        // digits are 1 and 234 is read as 1234 and must be under 60000.
        assertTrue(Long.parseLong(connected.replaceAll("\\D", "")) < 60000);
    }

    @Test
    public void disconnectEndsTheVpnAndOpensTheSummary() throws Exception {
        Host.connect(main, connect, vpn);
        connect.performClick();
        assertEquals("CONNECT", text(R.id.tv_status));
        // The default -1 comes back when the key is absent or holds -1, so the disconnect has
        // cleared the saved start time.
        assertEquals(-1, Saver.readLong(app, "timeStartVpn", -1));
        assertEquals(WorkInfo.State.CANCELLED, timeoutWork());

        // The summary screen is only looked for after the main looper has run what the disconnect
        // posted.
        Host.idle();
        Intent summary = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DisconnectAc.class.getName(), summary.getComponent().getClassName());
        assertEquals("Japan", summary.getStringExtra("country_name"));
        assertEquals("jp", summary.getStringExtra("country_code"));
        assertEquals("00 : 00 : 00", summary.getStringExtra("duration"));
        // The "0 B" values come from the stub service's NOTCONNECTED broadcast, which reports no
        // traffic.
        assertEquals("0 B", summary.getStringExtra("uploaded"));
        assertEquals("0 B", summary.getStringExtra("downloaded"));
        assertTrue(Host.analytics().stream().anyMatch(event -> event.startsWith("disconnect_jp ")));
    }

    private void runTimeoutWorker() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(TimeoutWorker.class);
        WorkManager.getInstance().enqueue(request);
        // Polls for up to 1000 rounds of 10 ms, running the main looper on each round so anything
        // the worker posts is delivered before its state is read again.
        for (int i = 0; i < 1000 && !WorkManager.getInstance().getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
            Host.idle();
            Thread.sleep(10);
        }
        Host.idle();
    }

    @Test
    public void timeoutWorkerStopsOnlyAnOverlongConnection() throws Exception {
        Host.connect(main, connect, vpn);
        runTimeoutWorker();
        // Right after connecting, the saved start time is recent, so the worker leaves the
        // connection up.
        assertTrue(VpnManager.getInstance().isConnected());

        // Moves the start time back past the configured timeout with a margin of 1000 ms. With a
        // 60000 ms timeout, it becomes now minus 61000.
        Saver.write(app, "timeStartVpn", System.currentTimeMillis() - VpnManager.config.getConnectionTimeOut() - 1000);
        runTimeoutWorker();
        assertFalse(VpnManager.getInstance().isConnected());
        assertEquals(-1, Saver.readLong(app, "timeStartVpn", -1));
        assertEquals("CONNECT", text(R.id.tv_status));
    }

    @Test
    public void connectFailReachesTheScreen() {
        EventBus.getDefault().post(new ConnectEventFail());
        // The text "null" shows the event was logged with null params.
        assertTrue(Host.analytics().contains("connect_fail_jp null"));
    }

    @Test
    public void notificationFollowsTheConfig() {
        Host.connect(main, connect, vpn);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(VpnManager.config.getConnectedIcon(), notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainAc.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        VpnManager.getInstance().stopVpn(app);
        // The stub service posts under one notification id, so the not-connected notification
        // replaces the connected one.
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(VpnManager.config.getNotConnectedIcon(), notification.getSmallIcon().getResId());
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void badServerConfigDoesNotConnect() {
        // A null prepare result means permission is already granted, so startVpn goes straight to
        // parsing and launching without a request.
        ShadowVpnService.setPrepareResult(null);
        VpnManager.getInstance().startVpn(main.get(), "=not base64");
        VpnManager.getInstance().startVpn(main.get(), Base64.encodeToString("client\ndev tun\n".getBytes(), Base64.DEFAULT));
        // The first config fails base64 decoding and the second has no remote line, so neither
        // asks for a service start; nextStartedService skips binds.
        assertNull(Host.nextStartedService());

        VpnManager.getInstance().startVpn(main.get(), Base64.encodeToString("client\nremote vpn.example 1194\n".getBytes(), Base64.DEFAULT));
        assertEquals(OpenVPNService.class.getName(), Host.nextStartedService().getComponent().getClassName());
    }
}
