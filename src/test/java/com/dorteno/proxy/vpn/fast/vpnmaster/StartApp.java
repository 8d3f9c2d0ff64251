package com.dorteno.proxy.vpn.fast.vpnmaster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start, not part of the test run: serves the server list, launches the manifest's
 * launcher activity under Robolectric as Android would, lets the sync arrive and prints what the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServerList();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Host.awaitSync();
        Activity main = screen.get();
        System.out.println("title:   " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("status:  " + ((TextView) main.findViewById(R.id.tv_status)).getText());
        System.out.println("country: " + ((TextView) main.findViewById(R.id.main_tvCountry)).getText());
        screen.pause().stop().destroy();
    }
}
