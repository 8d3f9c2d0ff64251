/*
 * Checks the app built on the library under Robolectric. It covers App's start-up setup, MainAc's
 * toolbar, drawer and idle widgets, and the sync of a two-country list. It also covers the round
 * trip through the picker back to MainAc, the disconnect summary fed by extras, and the drawer's
 * contact, rate, share and policy items. Every test begins from a MainAc set up after the list is
 * served and synced, and the screen is torn down after each test.
 */
package com.dorteno.proxy.vpn.fast.vpnmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.feature.ServerData;
import com.android.lib.utils.FirebaseHelper;
import com.google.android.material.navigation.NavigationView;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test and torn down after it, so tests share no screen.
     */
    private ActivityController<MainAc> main;

    @Before
    public void launch() throws Exception {
        // The list is served before setup because the screen starts the sync itself. awaitSync
        // waits for that sync, so the country is shown before any test reads it.
        Host.startServerList();
        main = Robolectric.buildActivity(MainAc.class).setup();
        Host.awaitSync();
    }

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    /**
     * Works for the button ids too, since a button is a TextView.
     */
    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void startConfiguresTheLibraryAndLaunchesMainAc() {
        // The running application is App, and its start has turned tracking on, given VpnManager a
        // config whose screen is MainAc, and initialized ads, as the Ads log shows.
        assertTrue(app instanceof App);
        assertTrue(FirebaseHelper.doTracking);
        assertEquals(MainAc.class, VpnManager.config.getActivity());
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("initialized")));
        // MainAc is the launcher entry of the package.
        assertEquals(MainAc.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }

    /**
     * Runs the drawer's slide to its end, as the frames that Android draws would.
     */
    private static void settle(DrawerLayout drawer) {
        // One second of looper time lets the drawer's animation run out, computeScroll advances
        // the slide as a drawn frame would, and idling runs the callbacks posted when the drawer
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        Host.idle();
    }

    @Test
    public void mainScreenHasToolbarDrawerAndContent() {
        MainAc activity = main.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar and the drawer header both show the app name.
        assertEquals("Proxy VPN", toolbar.getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("Proxy VPN", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_title)).getText().toString());
        assertNotNull(((ImageView) nav.getHeaderView(0).findViewById(R.id.nav_header_icon)).getDrawable());
        assertEquals(4, nav.getMenu().size());
        assertEquals("CONNECT", text(R.id.tv_status));
        assertEquals("CONNECT", text(R.id.main_btnConnect));
        // Before connecting, the upload icon and the clock are hidden but still keep their space,
        // since they are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_upload).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_ClockViewDuration).getVisibility());
        // The ad container holds exactly one child view.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The loop clicks every ImageButton child of the toolbar, since that is the form the
        // navigation toggle takes.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back closes the open drawer and keeps the activity; only the second back
        // finishes it.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncKeepsTheListAndShowsTheCurrentCountry() throws Exception {
        assertEquals(2, ServerData.getListCountry(app).size());
        assertEquals("Japan", text(R.id.main_tvCountry));
        // The flag is set as the view's background, not as an image drawable.
        assertNotNull(main.get().findViewById(R.id.main_ivFlag).getBackground());

        // a failed fetch keeps the list from before
        ServerData.syncData(app, "http://127.0.0.1:1/datavpn/vpn.php");
        // A fetch from an unreachable local port fails, so the two-country list kept earlier must
        // remain.
        Host.awaitSync();
        assertEquals(2, ServerData.getListCountry(app).size());
    }

    @Test
    public void choosingACountrySavesItForTheMainScreen() {
        main.get().findViewById(R.id.main_cvSelectCountry).performClick();
        Intent select = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SelectAc.class.getName(), select.getComponent().getClassName());
        // Pausing main mimics it leaving the foreground while the picker runs.
        main.pause();
        // The picker is built from the same intent that main started.
        ActivityController<SelectAc> picker = Robolectric.buildActivity(SelectAc.class, select).setup();
        RecyclerView list = picker.get().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("United States", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        row.performClick();
        assertTrue(picker.get().isFinishing());
        // The tap saved lowercase "us" as the current country and finished the picker.
        assertEquals("us", Saver.readString(app, "current_country", null));
        picker.pause().stop().destroy();
        // On resume, main reads the saved choice again, so the country text changes without a new
        // sync.
        main.resume();
        assertEquals("United States", text(R.id.main_tvCountry));
    }

    @Test
    public void disconnectSummaryShowsItsExtras() {
        // The extras are built by hand under the keys LibDisconnectActivity reads. The code "jp"
        // must match a flag_jp drawable for the image to be non-null.
        Intent extras = new Intent(app, DisconnectAc.class).putExtra("country_name", "Japan").putExtra("country_code", "jp")
                .putExtra("duration", "00 : 01 : 05").putExtra("uploaded", "2 MB").putExtra("downloaded", "9 MB");
        ActivityController<DisconnectAc> summary = Robolectric.buildActivity(DisconnectAc.class, extras).setup();
        DisconnectAc activity = summary.get();
        assertEquals("Japan", ((TextView) activity.findViewById(R.id.country_name)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.country_code)).getDrawable());
        assertEquals("00 : 01 : 05", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        assertEquals("2 MB", ((TextView) activity.findViewById(R.id.uploaded)).getText().toString());
        assertEquals("9 MB", ((TextView) activity.findViewById(R.id.downloaded)).getText().toString());
        summary.pause().stop().destroy();
    }

    @Test
    public void drawerItemsContactRateShareAndPolicy() {
        // performIdentifierAction fires each item through the menu's selection handling, as a tap
        // in the drawer would.
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_contact_us, 0);
        // The mail intent comes wrapped in a chooser, and its subject is the app name.
        Intent mail = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Proxy VPN", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu.performIdentifierAction(R.id.nav_rate, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Here the whole share text must equal the store page link for this package, while the
        // menu test checks only its ending.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.nav_policy, 0);
        // Policy opens the policy link as the data of the started intent.
        assertEquals("https://policy.example/privacy", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }
}
