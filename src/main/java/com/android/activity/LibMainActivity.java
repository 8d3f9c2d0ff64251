/*
 * Base screen for a VPN client that wraps a subclass layout inside a shared toolbar-and-drawer
 * shell, colored from named theme colors. It drives a connect button through the statuses 1
 * (idle), 2 (connecting) and 3 (connected). A connect click starts the VPN with the chosen
 * country's config data, stamps start times in Saver and queues a unique "timeout" work request.
 * EventBus connect, sync and failure events then update the UI, but only between onResume and
 * onPause, when the activity is registered. Subclasses supply the layout, server, links and
 * follow-up activity classes, and may override the on* hooks.
 */
package com.android.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ShareCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.dialog.RateDialog;
import com.android.event.EventSync;
import com.android.feature.ServerData;
import com.android.lib.utils.FirebaseHelper;
import com.android.lib.utils.ResourceHelper;
import com.android.model.Country;
import com.android.view.ClockView;
import com.android.view.ConnectButtonView;
import com.android.worker.TimeoutWorker;
import com.google.android.material.navigation.NavigationView;
import com.valtavo.vpnlib.ConnectEvent;
import com.valtavo.vpnlib.ConnectEventFail;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses must implement the abstract getters below. The protected on* hooks run on the main
 * thread from the button, EventBus handlers or onResume, so overrides can touch views directly.
 */
public abstract class LibMainActivity extends LibBaseActivity implements NavigationView.OnNavigationItemSelectedListener {


    TextView tvCountry;
    ImageView ivFlag;

    /**
     * Ticker started in onConnected to refresh the speed labels; kept in a field so every later
     * state change and onPause can cancel it.
     */
    CountDownTimer timer;
    CardView cvSelectCountry;
    ClockView clockViewDuration;

    TextView tvUpload;

    TextView tvDownload;
    /**
     * Selected server country read from ServerData; stays null until a sync provides one, and the
     * connect button refuses to act while it is null.
     */
    protected Country country;
    protected boolean isConnected = false;
    /**
     * False when checkVpnAvailable in onResume reports the VPN permission is missing; a connect
     * click then opens the system request instead of connecting.
     */
    protected boolean isAccept = true;
    /**
     * Set only by a granted VPN permission result so the next onResume starts the VPN once and
     * clears it.
     */
    protected boolean isGetResult = false;
    /**
     * Last sync event received, kept for subclasses to read in onSync.
     */
    protected EventSync eventSync = null;
    protected boolean hadResume = false;
    ConnectButtonView btnConnect;

    /**
     * The subclass layout is inflated without a parent and added into the shared container.
     * initDrawer, initNavigation and initView all look up views with findViewById, so they must
     * run after setContentView and after the subclass view is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View mainView = getLayoutInflater().inflate(getLayoutId(), null);

        setContentView(R.layout.lib_activity_main);
        FrameLayout frameLayout = findViewById(R.id.container);
        frameLayout.addView(mainView);

        initDrawer();
        initNavigation();

        initView();

    }

    /**
     * Tints the toolbar and the menu icon from theme colors (0 if a name is missing) and uses a
     * custom click listener, since the toggle's own indicator is disabled.
     * IllegalArgumentException is caught because DrawerLayout throws it when no drawer exists at
     * the START gravity.
     */
    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ResourceHelper.getColor(getApplicationContext(), "ActionBarColor", 0));

        Drawable drawable = getResources().getDrawable(R.drawable.menu_navigation);
        int color = ResourceHelper.getColor(getApplicationContext(), "ActionBarTextColor", 0);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        toolbar.setNavigationIcon(drawable);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Html.fromHtml("<font color='" + ResourceHelper.getColor(getApplicationContext(), "ActionBarTextColor", 0) + "'>" + getAppName() + "</font>"));
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationOnClickListener(view -> {
            try {
                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.openDrawer(GravityCompat.START);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        });
        drawer.addDrawerListener(toggle);
        // syncState is still called so the toggle matches the drawer's current open or closed
        // state.
        toggle.syncState();
    }

    /**
     * Sets the activity as item listener and colors the menu and its first header view from theme
     * colors. Every state maps to the same color, so icons and text look identical whether
     * enabled, checked or pressed.
     */
    private void initNavigation() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        int colorIcon = ResourceHelper.getColor(getApplicationContext(), "Main_MenuIconColor", 0);
        int colorText = ResourceHelper.getColor(getApplicationContext(), "Main_MenuTextColor", 0);

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}  // pressed
        };

        int[] colorsIcon = new int[]{
                colorIcon,
                colorIcon,
                colorIcon,
                colorIcon
        };

        int[] colorsText = new int[]{
                colorText,
                colorText,
                colorText,
                colorText
        };

        ColorStateList iconTint = new ColorStateList(states, colorsIcon);
        ColorStateList textColors = new ColorStateList(states, colorsText);

        navigationView.setItemIconTintList(iconTint);
        navigationView.setItemTextColor(textColors);
        navigationView.setBackgroundColor(ResourceHelper.getColor(getApplicationContext(), "Main_MenuBackgroundColor", 0));

        View headerview = navigationView.getHeaderView(0);
        headerview.setBackgroundColor(ResourceHelper.getColor(getApplicationContext(), "Main_MenuHeaderBackgroundColor", 0));
        ImageView imageView = headerview.findViewById(R.id.nav_header_icon);
        TextView title = headerview.findViewById(R.id.nav_header_title);
        title.setText(getAppName());
        title.setTextColor(ResourceHelper.getColor(getApplicationContext(), "Main_MenuHeaderTextColor", 0));
        Drawable icon = ResourceHelper.getMipmap(getApplicationContext(), "ic_launcher", null);
        imageView.setImageDrawable(icon);
    }


    /**
     * Click flow: a null country shows a toast; missing permission opens the request and returns,
     * with the connect resumed later through onActivityResult and onResume; a connected session is
     * stopped, its start time cleared and its timeout work cancelled; otherwise startVpn runs.
     */
    private void setupConnectButton() {
        btnConnect = findViewById(R.id.main_btnConnect);

        btnConnect.setOnClickListener(view -> {
            if (country == null) {
                Toast.makeText(getApplicationContext(), "Data is syncing ...\nPlease wait a few seconds.", Toast.LENGTH_LONG).show();
            } else {

                if (!isAccept) {
                    VpnManager.getInstance().startRequestActivity(LibMainActivity.this);
                    return;
                }
                if (isConnected) {
                    Log.d("ICT", "onBtConnectClicked: disconnect");
                    VpnManager.getInstance().stopVpn(getApplicationContext());
                    // fromResume is false, so the disconnect hook may log analytics for this
                    // manual stop.
                    connectChange(false, false);
                    Saver.clear(getApplicationContext(), "timeStartVpn");
                    WorkManager.getInstance().cancelUniqueWork("timeout");
                } else {
                    startVpn();
                }
            }
        });
        // Starts in the idle status until a ConnectEvent says otherwise.
        btnConnect.setStatus(1);
    }

    /**
     * Every view except the connect button is null-checked below and in the hooks, so a subclass
     * layout may leave those ids out.
     */
    private void initView() {
        setupConnectButton();

        tvUpload = findViewById(R.id.main_tvUpload);
        tvDownload = findViewById(R.id.main_tvDownload);
        clockViewDuration = findViewById(R.id.main_ClockViewDuration);
        cvSelectCountry = findViewById(R.id.main_cvSelectCountry);
        tvCountry = findViewById(R.id.main_tvCountry);

        ivFlag = findViewById(R.id.main_ivFlag);


        onOpen();
        countryChange();

        if (cvSelectCountry != null) {
            cvSelectCountry.setOnClickListener(view -> {
                startActivity(new Intent(getApplicationContext(), getSelectCountryClass()));
                overridePendingTransition(R.anim.right_in, R.anim.stay);
            });
        }

    }

    /**
     * Reloads the country from ServerData. The flag and name are only overwritten when a country
     * exists, so a failed lookup leaves the previous display in place while the field becomes
     * null.
     */
    private void countryChange() {
        country = ServerData.getCountry(getApplicationContext());

        if (ivFlag != null && country != null) {
            ivFlag.setBackground(country.getFlag(getApplicationContext()));
        }
        if (tvCountry != null) {
            if (country != null) {
                tvCountry.setText(country.getCountryLong());
            }
        }
    }

    /**
     * Back first closes an open drawer and only leaves the activity when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_contact_us) {
            sendEmail(getEmail());
        } else if (id == R.id.nav_rate) {
            RateDialog.showWithoutCount(this);
        } else if (id == R.id.nav_share) {
            share();
        } else if (id == R.id.nav_policy) {
            startPolicyView();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    private void startPolicyView() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getPolicyLink()));
        startActivity(i);
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to mail apps, with the app name filled in
     * as subject.
     */
    private void sendEmail(String emailAdress) {
        Intent emailIntent = new Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", emailAdress, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getAppName());
        Intent chooser = Intent.createChooser(emailIntent, "Send email...");
        startActivity(chooser);
    }

    /**
     * Shares a Play Store listing link built from this package name as plain text through a
     * chooser.
     */
    private void share() {

        String mimeType = "text/plain";
        String title = "Share URL";


        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();


        ShareCompat.IntentBuilder
                .from(this)
                .setType(mimeType)
                .setChooserTitle(title)
                .setText(url)
                .startChooser();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == VpnManager.START_VPN_PROFILE) {
            isAccept = true;
            isGetResult = true;
            Log.d("ICT", "onActivityResult: ");
        }
    }

    /**
     * onConnecting updates the UI before the VPN call. timeStartVpn feeds the clock, and
     * buttonClickStart measures connect time and the session duration shown on the disconnect
     * screen.
     */
    private void startVpn() {
        Log.d("ICT", "onBtConnectClicked: vpn check");
        if (country == null) {
            Log.d("ICT", "startVpn: country null");
            return;
        }
        onConnecting();
        Log.d("ICT", "onBtConnectClicked: connect");
        Log.d("ICT", "onBtConnectClicked: " + country.getConfigDatas());
        VpnManager.getInstance().startVpn(LibMainActivity.this, country.getConfigDatas());
        Saver.write(getApplicationContext(), "timeStartVpn", System.currentTimeMillis());
        Saver.write(getApplicationContext(), "buttonClickStart", System.currentTimeMillis());

        // The timeout fires 3000 ms after the configured connection timeout, e.g. 33000 ms for a
        // 30000 ms timeout; REPLACE means a repeated connect restarts the single "timeout" work
        // instead of adding a second one.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TimeoutWorker.class)
                .setInitialDelay(VpnManager.config.getConnectionTimeOut() + 3000L, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance().enqueueUniqueWork("timeout", ExistingWorkPolicy.REPLACE, request);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectEvent event) {
        connectChange(event.isConnect, event.onResume);
        if (!event.isConnect) {
            if (event.onResume) return;
            Intent toEnd = new Intent(getApplicationContext(), getDisconnectClass());
            Bundle bundle = new Bundle();
            bundle.putString("country_name", country.getCountryLong());
            bundle.putString("country_code", country.getCountryShort());
            bundle.putString("uploaded", event.out);
            bundle.putString("downloaded", event.in);

            String duration = formatTime(System.currentTimeMillis() - Saver.readLong(getApplicationContext(), "buttonClickStart", System.currentTimeMillis()));
            bundle.putString("duration", duration);
            toEnd.putExtras(bundle);

            startActivity(toEnd);
            overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventSync event) {
        countryChange();
        eventSync = event;
        onSync();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectEventFail event) {
        onConnectFail();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ServerData.syncData(getApplicationContext(), getServer());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        VpnManager.getInstance().onPause(this);
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        hadResume = true;
        EventBus.getDefault().register(this);
        VpnManager.getInstance().onResume(this);
        if (clockViewDuration != null) {
            clockViewDuration.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()) + VpnManager.config.getConnectionTimeOut());
        }

        isAccept = VpnManager.getInstance().checkVpnAvailable(this);

        countryChange();

        if (country == null) return;

        // A permission grant just returned, so the pending connect runs now instead of showing the
        // current state.
        if (isGetResult) {
            Log.d("ICT", "onResume: ");
            isGetResult = false;
            startVpn();
            return;
        }

        // Calls the handler directly with fromResume true, which restores the UI but skips the
        // disconnect screen and analytics.
        if (isAccept) {
            onMessageEvent(new ConnectEvent(VpnManager.getInstance().isConnected(), true));
        }


    }

    /**
     * Records the state before calling the hook, so overrides and the next button click see it.
     */
    protected void connectChange(boolean isConnected, boolean fromResume) {
        this.isConnected = isConnected;
        if (isConnected) {
            onConnected(fromResume);
        } else {
            onDisconected(fromResume);
        }
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds; e.g. 3725000 ms is 3725 s,
     * 1 hour, 125 s left, 2 minutes and 5 seconds, giving "01 : 02 : 05". Hours are not wrapped at
     * 24.
     */
    private String formatTime(long time) {
        long hours = time / 1000 / 3600;
        long minutes = time / 1000 % 3600 / 60;
        long seconds = time / 1000 % 3600 % 60;
        return (hours < 10 ? "0" + hours : hours) + " : " + (minutes < 10 ? "0" + minutes : minutes) + " : " + (seconds < 10 ? "0" + seconds : seconds);
    }

    protected abstract String getPolicyLink();

    protected abstract String getServer();

    protected abstract Class<? extends LibDisconnectActivity> getDisconnectClass();

    protected abstract Class<? extends LibSelectCountryActivity> getSelectCountryClass();

    protected abstract String getEmail();

    protected abstract int getLayoutId();


    protected void onSync() {

    }

    /**
     * The country picker is dimmed and disabled so the server cannot change mid-connect.
     */
    protected void onConnecting() {
        btnConnect.setStatus(2);

        if (cvSelectCountry != null) {
            cvSelectCountry.setAlpha(0.5f);
            cvSelectCountry.setEnabled(false);
        }
    }

    /**
     * Shows the ticker, clock and speed labels and locks the country picker. For a fresh connect
     * with tracking on, it stores time_connected and logs the time since the click under a
     * per-country event name.
     */
    protected void onConnected(boolean fromResume) {
        btnConnect.setStatus(3);
        if (tvUpload != null && tvDownload != null) {
            // A Long.MAX_VALUE countdown acts as an endless one-second ticker that reads the
            // speeds saved under speed_out and speed_in. It is stopped by onDisconected, onPause
            // and the next onConnected.
            if (timer != null) {
                timer.cancel();
            }
            timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long l) {
                    tvUpload.setText(Saver.readString(getApplicationContext(), "speed_out", "0 kb/s"));
                    tvDownload.setText(Saver.readString(getApplicationContext(), "speed_in", "0 kb/s"));
                }

                @Override
                public void onFinish() {
                }
            };
            timer.start();
        }
        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.VISIBLE);
            clockViewDuration.setTimeStart(Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis()) + VpnManager.config.getConnectionTimeOut());
        }
        if (tvDownload != null) {
            tvDownload.setVisibility(View.VISIBLE);
        }
        if (tvUpload != null) {
            tvUpload.setVisibility(View.VISIBLE);
        }
        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.VISIBLE);
        }

        if (cvSelectCountry != null) {
            cvSelectCountry.setAlpha(0.5f);
            cvSelectCountry.setEnabled(false);
        }

        if (FirebaseHelper.doTracking && !fromResume) {
            Saver.write(getApplicationContext(), "time_connected", System.currentTimeMillis());
            Bundle bundle = new Bundle();
            bundle.putLong("duration", System.currentTimeMillis() - Saver.readLong(getApplicationContext(), "buttonClickStart", 0L));
            mFirebaseAnalytics.logEvent("connected_" + country.getCountryShort(), bundle);
        }
    }

    /**
     * Resets the button to idle, stops the ticker, hides the stats and unlocks the picker. For a
     * fresh disconnect it logs the session length measured from time_connected, where a missing
     * stamp counts from 0.
     */
    protected void onDisconected(boolean fromResume) {
        btnConnect.setStatus(1);

        if (timer != null) {
            timer.cancel();
        }
        if (tvDownload != null) {
            tvDownload.setVisibility(View.INVISIBLE);
        }
        if (tvUpload != null) {
            tvUpload.setVisibility(View.INVISIBLE);
        }
        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.INVISIBLE);
        }
        if (cvSelectCountry != null) {
            cvSelectCountry.setAlpha(1);
            cvSelectCountry.setEnabled(true);
        }
        if (FirebaseHelper.doTracking && !fromResume) {
            Bundle bundle = new Bundle();
            bundle.putLong("duration", System.currentTimeMillis() - Saver.readLong(getApplicationContext(), "time_connected", 0L));
            mFirebaseAnalytics.logEvent("disconnect_" + country.getCountryShort(), bundle);
        }
    }

    /**
     * Hides the session stats at creation, before any connection state is known.
     */
    protected void onOpen() {
        if (tvUpload != null) {
            tvUpload.setVisibility(View.INVISIBLE);
        }
        if (tvDownload != null) {
            tvDownload.setVisibility(View.INVISIBLE);
        }
        if (clockViewDuration != null) {
            clockViewDuration.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logs a per-country failure event when tracking is enabled; no UI change happens here.
     */
    protected void onConnectFail() {
        if (FirebaseHelper.doTracking)
            mFirebaseAnalytics.logEvent("connect_fail_" + country.getCountryShort(), null);
    }

    /**
     * Exposes the shared ServerData flag so subclasses can tell whether a sync is running.
     */
    protected boolean isSyncing() {
        return ServerData.isSyncing;
    }

    /**
     * Ids missing from the layout are skipped; INVISIBLE keeps each hidden view's space in the
     * layout.
     */
    protected void setVisible(boolean isVisible, int... ids) {
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null)
                v.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
