/*
 * Drives the library's screens under Robolectric through minimal subclasses: Main without a
 * drawer, Menu, the picker Select and Splash, each supplying only a layout, links or the next
 * screen. Tests click views by id, read started intents from the screen's shadow and idle the main
 * looper to run posted work and timers. The server-list tests depend on a two-country list, with
 * Japan first and the United States second, being served and synced before a screen reads it.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.feature.ServerData;
import com.dorteno.proxy.vpn.fast.vpnmaster.DisconnectAc;
import com.dorteno.proxy.vpn.fast.vpnmaster.Host;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * The library screens through short subclasses, as another app would write them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * Used as the list URL both by Main and by the direct sync in the picker test.
     */
    private static final String SERVER = "https://203.0.113.10/datavpn/vpn.php";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * DisconnectAc from the app package acts as the summary screen, so the disconnect step checks
     * that class's name.
     */
    public static class Main extends LibMainActivityNoDrawer {
        protected String getServer() { return SERVER; }
        protected Class<? extends LibMenuActivity> getMenuClass() { return Menu.class; }
        protected int getLayoutId() { return R.layout.lib_main_no_drawer; }
        protected Class<? extends LibSelectCountryActivity2> getSelectCountryClass() { return Select.class; }
        protected Class<? extends LibDisconnectActivity> getDisconnectClass() { return DisconnectAc.class; }
    }

    /**
     * The contact address and policy link returned here are the values the menu test expects to
     * find in the started intents.
     */
    public static class Menu extends LibMenuActivity {
        protected int getLayoutId() { return R.layout.lib_menu; }
        protected String getEmail() { return "support@contact.example"; }
        protected String getPolicyLink() { return "https://policy.example/privacy"; }
    }

    /**
     * Select has no overrides, so the picker runs on the library's defaults.
     */
    public static class Select extends LibSelectCountryActivity2 {
    }

    public static class Splash extends LibSplashScreenActivity {
        protected String getAdmodSplashId() { return "splash"; }
        protected String getAdmodAppId() { return "app"; }
        protected Class getMainActivity() { return Main.class; }
        /**
         * A framework layout is enough because these tests only follow which screen Splash opens.
         */
        protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
    }

    /**
     * Holds back the ad's answer: returns the screen's own listener, which the test calls later.
     */
    private static AdListener silenceAd(ActivityController<Splash> splash) throws ReflectiveOperationException {
        // Gets the splash's private interstitial and then that ad's private listener. It puts an
        // empty listener in its place, so load results go nowhere until the test calls the
        // returned listener by hand.
        Field field = LibSplashScreenActivity.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(splash.get());
        Field listener = InterstitialAd.class.getDeclaredField("listener");
        listener.setAccessible(true);
        AdListener own = (AdListener) listener.get(ad);
        ad.setAdListener(new AdListener() {
        });
        return own;
    }

    /**
     * Each call takes the next started intent off the shadow's queue and returns null when nothing
     * else was started.
     */
    private static Intent next(ActivityController<? extends Activity> screen) {
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    /**
     * Takes Main through the sync, its three navigation buttons, a connect and a disconnect.
     */
    @Test
    public void mainWithoutDrawerSyncsChoosesConnectsAndDisconnects() throws Exception {
        Host.startServerList();
        ServiceController<OpenVPNService> vpn = Host.vpnService();
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Host.awaitSync();
        Main main = screen.get();
        // Main colours the status bar from the app's StatusBarColor resource.
        assertEquals(ContextCompat.getColor(app, R.color.StatusBarColor), main.getWindow().getStatusBarColor());
        // With no saved choice, the first country of the synced list is shown.
        assertEquals("Japan", main.findViewById(R.id.main_tvCountry, TextView.class).getText().toString());

        main.findViewById(R.id.main_cvSelectCountry).performClick();
        assertEquals(Select.class.getName(), next(screen).getComponent().getClassName());
        main.findViewById(R.id.main_btnMenu).performClick();
        Intent menu = next(screen);
        assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
        // Comparing the whole flags value shows that the menu intent carries no flag besides
        // NO_HISTORY.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, menu.getFlags());
        main.findViewById(R.id.main_btnSpeed).performClick();
        // The speed button opens a web page as the data of a view intent.
        assertEquals("https://fast.com/", next(screen).getDataString());

        TextView connect = main.findViewById(R.id.main_btnConnect, TextView.class);
        // Host.connect brings the screen to the connected state before the label is checked.
        Host.connect(screen, connect, vpn);
        assertEquals("DISCONNECT", connect.getText().toString());
        connect.performClick();
        assertEquals("CONNECT", connect.getText().toString());
        // The summary screen is started only after idling runs the queued disconnect work, and it
        // carries the country name as an extra.
        Host.idle();
        Intent summary = next(screen);
        assertEquals(DisconnectAc.class.getName(), summary.getComponent().getClassName());
        assertEquals("Japan", summary.getStringExtra("country_name"));

        // Stops the VPN and destroys the screen and the service, so no state carries into the next
        // test.
        VpnManager.getInstance().stopVpn(app);
        screen.pause().stop().destroy();
        vpn.destroy();
    }

    @Test
    public void menuBackContactRateShareAndPolicy() {
        ActivityController<Menu> screen = Robolectric.buildActivity(Menu.class).setup();
        Menu menu = screen.get();
        menu.findViewById(R.id.menu_contact).performClick();
        // Contact and share wrap their intents in a chooser, so the real intent is read from
        // EXTRA_INTENT. The mail's scheme-specific part is the address, and its subject is the app
        // name.
        Intent mail = next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals(menu.getAppName(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        menu.findViewById(R.id.menu_rate).performClick();
        // Rate shows a dialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        menu.findViewById(R.id.menu_share).performClick();
        Intent share = next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text ends with the store query for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + app.getPackageName()));
        menu.findViewById(R.id.menu_policy).performClick();
        assertEquals("https://policy.example/privacy", next(screen).getDataString());
        menu.findViewById(R.id.backBtn).performClick();
        // backBtn finishes the menu.
        assertTrue(menu.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void titleBarPickerSavesTheChoice() throws Exception {
        Host.startServerList();
        // No Main screen starts the sync in this test, so it runs here, and awaitSync waits for it
        // before the picker reads the list.
        ServerData.syncData(app, SERVER);
        Host.awaitSync();
        ActivityController<Select> screen = Robolectric.buildActivity(Select.class).setup();
        Select select = screen.get();
        TextView title = select.findViewById(R.id.titleBar, TextView.class);
        // The title bar's background is a ColorDrawable of the app's ActionBarColor.
        assertEquals(ContextCompat.getColor(app, R.color.ActionBarColor), ((ColorDrawable) title.getBackground()).getColor());
        RecyclerView list = select.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is the second country; tapping it saves its lowercase code "us" and closes the
        // picker.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("us", Saver.readString(app, "current_country", null));
        assertTrue(select.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void splashOpensMainWhenTheAdFailsOrAfterTheWait() throws Exception {
        // The screen is only created, which starts the ad request. Here the ad fails, and the
        // failure opens Main at once and finishes the splash.
        ActivityController<Splash> failed = Robolectric.buildActivity(Splash.class).create();
        Host.idle();
        assertEquals(Main.class.getName(), next(failed).getComponent().getClassName());
        assertTrue(failed.get().isFinishing());
        // Running 7000 ms of timers past the wait shows that the wait does not open Main a second
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertNull(next(failed));

        // an ad that answers only after the wait: the wait opens main, the late failure no second one
        ActivityController<Splash> waiting = Robolectric.buildActivity(Splash.class).create();
        // The silenced ad never answers, so only the wait can open Main.
        AdListener late = silenceAd(waiting);
        Host.idle();
        assertNull(next(waiting));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(Main.class.getName(), next(waiting).getComponent().getClassName());
        // A failure that arrives after the wait has started Main opens nothing more.
        late.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertNull(next(waiting));

        // the user leaves before the wait ends: nothing opens
        ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).create();
        silenceAd(left);
        Host.idle();
        left.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertNull(next(left));
    }
}
