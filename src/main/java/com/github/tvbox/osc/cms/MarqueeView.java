/*
 * A TextView that scrolls a single line endlessly as a marquee. It can prefix the text with enough
 * full-width spaces that it enters from the right edge of the screen, and can optionally hide
 * itself after a delay. TextView animates a marquee only while the view is selected or focused, so
 * the constructor selects it and isFocused always answers true.
 */
package com.github.tvbox.osc.cms;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;

public class MarqueeView extends TextView
{
    private Handler mHandler = new Handler();

    public MarqueeView(Context context)
    {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setSelected(true);
        setSingleLine(true);
        // -1 repeats the marquee forever.
        setMarqueeRepeatLimit(-1);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    /**
     * Reporting focus keeps the marquee running even when another view actually holds focus.
     */
    @Override
    public boolean isFocused()
    {
        return true;
    }

    public void setText2(String text, int waitSec)
    {
        // An empty string skips all measuring and padding and is set as is.
        if(text.length() > 0) {
            // Hidden while the text is swapped and measured, so the intermediate strings never
            // show.
            setVisibility(INVISIBLE);
            setText("　");
            // Measuring without constraints gives the natural pixel width of one full-width space,
            // and then of the real text.
            int unspecified = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
            measure(unspecified, unspecified);
            int spaceWidth = this.getMeasuredWidth();
            setText(text);
            measure(unspecified, unspecified);
            int textWidth = this.getMeasuredWidth();
            WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            // pad with full-width spaces so the text starts scrolling from the right edge
            int padCount = (width - textWidth)/spaceWidth + 10;
            if(padCount <= 0)
                padCount = 1;
            char[] chars = new char[padCount];
            Arrays.fill(chars,'　');
            setText(new String(chars) + text);
            setVisibility(VISIBLE);

            if(waitSec > 0) {
                // The Handler belongs to the thread that built the view, so the hide runs there
                // after waitSec seconds. A later call does not cancel a hide that is already
                // pending.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                }, waitSec*1000);
            }
        }
        else
            setText(text);
    }
}
