/*
 * Puts a fixed ANDROID_ID in place before App.onCreate runs, so start-up code and the tests
 * comparing it see the same value every run.
 */
package com.github.tvbox.osc.base;

import android.provider.Settings;

/**
 * The device's part under Robolectric, which picks this class up in App's place: a device has an
 * ANDROID_ID, which DeviceInfo reads at start.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
