/*
 * Drives the app from the JVM. run builds the launcher activity, types the optional code and
 * presses OK, then follows each activity the current one started until none is left. It prints the
 * last activity's class name and its visible texts. start builds an activity from an Intent's
 * component, and settle gives background requests time to post their results back.
 */
package com.github.tvbox.osc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.tvbox.osc.ui.tv.widget.NumberKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, kept out of the test run: `mvn -q test -Dtest=Launch [-Dcode=1234]`. Does the device's
 * part only: launches the activity the manifest marks MAIN/LAUNCHER, types -Dcode on the number pad
 * and presses OK, then prints the activity it ends on and the text of each visible TextView there.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the merged manifest, so
        // the run starts where a device would.
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        String code = System.getProperty("code");
        if (code != null) {
            NumberKeyboard keyboard = activity.findViewById(R.id.keyBoardRoot);
            for (char digit : code.toCharArray()) {
                // Digit to pad index: '1' to '9' give 0 to 8 and '0' gives 9. For example, '5'
                // clicks child 4.
                keyboard.getChildAt(digit == '0' ? 9 : digit - '1').performClick();
            }
            // Child 11 is the OK key.
            keyboard.getChildAt(11).performClick();
            // Gives the login request time to answer before started activities are collected.
            settle();
        }

        Intent next;
        // Robolectric only records started intents without opening them, so each one is built here
        // in turn. A login that moves on to the home screen therefore ends the loop there.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
        }

        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component. Its class is loaded by name, so any activity
        // of the app can be built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so init has run and the views
        // are attached before settle.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give about 2 s for network replies to arrive and for their
        // main-thread callbacks to run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // isShown needs the view and all its ancestors to be visible, so text in hidden layouts is
        // skipped. A matching TextView, Buttons and EditTexts included, is printed without looking
        // inside it.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
