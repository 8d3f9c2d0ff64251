package com.android.lib.utils;

/**
 * Whether the library screens log analytics events; the app turns it on at start.
 */
public class FirebaseHelper {
    public static boolean doTracking = false;
}
