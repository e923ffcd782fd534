/*
 * Builds a three-column grid of focusable Buttons in the constructor and reports each press to one
 * listener with the key's position and label. Callers such as the login screen map the position
 * back to a digit, delete or OK.
 */
package com.github.tvbox.osc.ui.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.github.tvbox.osc.R;

/**
 * On-screen number pad of 12 focusable keys, three a row: positions 0–9 are the digits 1…9 and 0,
 * 10 deletes and 11 is OK.
 */
public class NumberKeyboard extends GridLayout {

    public interface OnSearchKeyListener {
        void onSearchKey(int pos, String text);
    }

    private OnSearchKeyListener mListener;

    public NumberKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        // The array order sets the child index. Digit d sits at d-1 (so '7' is child 6), '0' at 9,
        // delete at 10 and OK at 11. Tests and Launch click keys by these indexes.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
                context.getString(R.string.key_delete), context.getString(R.string.confirm)};
        for (int i = 0; i < keys.length; i++) {
            // The loop index is copied to finals so that each listener reports its own key rather
            // than the loop's last value.
            final int pos = i;
            final Button key = new Button(context);
            key.setText(keys[i]);
            key.setFocusable(true);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A press made before a listener is set is dropped.
                    if (mListener != null) {
                        // The label is read at click time, so delete and OK report their localized
                        // strings.
                        mListener.onSearchKey(pos, key.getText().toString());
                    }
                }
            });
            addView(key);
        }
    }

    public void setOnSearchKeyListener(OnSearchKeyListener listener) {
        mListener = listener;
    }
}
