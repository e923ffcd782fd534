/*
 * Checks setText2's wait argument in main-looper time. With a wait of 3 the marquee is still
 * visible at 2.9 s and gone by 3.1 s.
 */
package com.github.tvbox.osc.cms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MarqueeViewTest {

    @Test
    public void positiveWaitHidesTheTextAfterThatTime() {
        MarqueeView marquee = new MarqueeView(RuntimeEnvironment.getApplication());
        marquee.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        marquee.setText2("维护通知", 3);
        // idleFor advances the paused looper's clock and runs whatever became due, so no real time
        // passes. The two steps bracket the 3000 ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, marquee.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, marquee.getVisibility());
    }
}
