package com.dorteno.proxy.vpn.fast.vpnmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.android.feature.ServerData;
import com.valtavo.vpnlib.VpnManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import de.blinkt.openvpn.core.OpenVPNService;
import serverlist.ServerListServer;

/**
 * The host's part in the tests and the start (../shared/GUIDE.md): what Android, the user's
 * answer to the VPN request and the server would do, no more.
 */
public final class Host {

    /**
     * Serves the list from stubs/serverlist on the proxy port that surefire sets, once per JVM.
     */
    public static void startServerList() throws IOException {
        if (System.getProperty("serverlist.running") == null) {
            ServerListServer.start(Integer.getInteger("https.proxyPort"), new File("stubs/serverlist"));
            System.setProperty("serverlist.running", "true");
        }
    }

    /**
     * Installs WorkManager's initializer from the manifest, as Android would in the test's new
     * process; the sandbox keeps the statics of earlier tests, so they are cleared first.
     */
    public static void startWorkManager() throws ReflectiveOperationException {
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
    }

    /**
     * Waits for ServerData's background fetch, then lets the main looper deliver its event.
     */
    public static void awaitSync() throws InterruptedException {
        for (int i = 0; i < 1000 && ServerData.isSyncing; i++) {
            Thread.sleep(10);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The VPN service, created; bindService hands out its binder as Android would.
     */
    public static ServiceController<OpenVPNService> vpnService() {
        ServiceController<OpenVPNService> vpn = Robolectric.buildService(OpenVPNService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                vpn.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
        return vpn;
    }

    /**
     * Taps connect, answers the VPN request with RESULT_OK and resumes the screen, which starts the VPN.
     */
    public static void tapConnectAndAgree(ActivityController<? extends Activity> screen, View connect) {
        connect.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(VpnManager.START_VPN_PROFILE, request.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        screen.pause().resume();
    }

    /**
     * The next service start that the app asked for; Robolectric lists the binds among them.
     */
    public static Intent nextStartedService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && OpenVPNService.START_SERVICE.equals(intent.getAction()));
        return intent;
    }

    /**
     * Runs the service start that the app asked for and delivers its broadcast.
     */
    public static void runStartedService(ServiceController<OpenVPNService> vpn) {
        vpn.withIntent(nextStartedService()).startCommand(0, 1);
        idle();
    }

    public static void connect(ActivityController<? extends Activity> screen, View connect, ServiceController<OpenVPNService> vpn) {
        tapConnectAndAgree(screen, connect);
        runStartedService(vpn);
    }

    public static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
