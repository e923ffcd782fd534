/*
 * Test helper that polls a condition up to 500 times. Before each check it idles the Robolectric
 * main looper, and after a miss it sleeps 10 ms, so callbacks posted back from background threads
 * get to run. After about 5 s the test fails.
 */
package com.github.tvbox.osc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while requests on other threads come back, until a condition holds. */
public final class Idle {
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as an error instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 5 s");
    }
}
