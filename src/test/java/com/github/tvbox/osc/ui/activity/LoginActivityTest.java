/*
 * Robolectric tests of LoginActivity without any servers. They cover the version line, the MAC
 * line built from DeviceInfo's wifi and lan fields, the number pad editing the code field, and
 * back closing the screen. launch builds the activity from the package's launcher intent, as a
 * device start would.
 */
package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import com.github.tvbox.osc.R;
import com.github.tvbox.osc.cms.DeviceInfo;
import com.github.tvbox.osc.cms.MyApp;
import com.github.tvbox.osc.ui.tv.widget.NumberKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void startShowsTheAppVersion() {
        LoginActivity activity = launch();
        assertEquals("1.0.1.4", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
    }

    @Test
    public void macLineJoinsTheAddressesOrSaysNoMac() throws Exception {
        DeviceInfo info = DeviceInfo.getInstance();
        // DeviceInfo is a shared singleton, so its real values are saved here and restored in
        // finally.
        String wifi = info.getWifi(), lan = info.getLan();
        try {
            setMacs(info, "aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02");
            // With both addresses the parts are joined by three spaces. An empty address is left
            // out, and with both empty the no_mac string shows.
            assertEquals("Wifi: aa:bb:cc:dd:ee:01   Lan: aa:bb:cc:dd:ee:02", macLine());
            setMacs(info, "", "aa:bb:cc:dd:ee:02");
            assertEquals("Lan: aa:bb:cc:dd:ee:02", macLine());
            setMacs(info, "", "");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_mac), macLine());
        } finally {
            setMacs(info, wifi, lan);
        }
    }

    /**
     * The private fields are set by reflection. macLine builds a fresh activity each time, so the
     * new values are the ones read.
     */
    private static void setMacs(DeviceInfo info, String wifi, String lan) throws Exception {
        for (String[] pair : new String[][] {{"wifi", wifi}, {"lan", lan}}) {
            Field field = DeviceInfo.class.getDeclaredField(pair[0]);
            field.setAccessible(true);
            field.set(info, pair[1]);
        }
    }

    private static String macLine() {
        return ((TextView) launch().findViewById(R.id.deviceMAC)).getText().toString();
    }

    @Test
    public void digitKeysAppendAndDeleteRemovesTheLast() {
        LoginActivity activity = launch();
        NumberKeyboard keyboard = activity.findViewById(R.id.keyBoardRoot);
        EditText code = activity.findViewById(R.id.etAuthCode);
        // Positions 0, 9 and 4 are the keys 1, 0 and 5, giving "105". Position 10 then removes the
        // last digit.
        for (int pos : new int[] {0, 9, 4}) {
            keyboard.getChildAt(pos).performClick();
        }
        assertEquals("105", code.getText().toString());
        keyboard.getChildAt(10).performClick();
        assertEquals("10", code.getText().toString());
    }

    @Test
    public void backClosesTheLoginScreen() {
        LoginActivity activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
