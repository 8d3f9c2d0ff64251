package com.jaeger.library;

import android.app.Activity;

/**
 * Stand-in for the status-bar helper library (not served): sets the window's status-bar colour.
 */
public class StatusBarUtil {

    public static void setColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
