/*
 * Base for the app's screens. onCreate sets the layout a subclass names, registers the activity
 * with AppManager, then calls init; onDestroy unregisters it again. setLoadSir wraps one view in a
 * frame that also holds a hidden ProgressBar. After that, showLoading and showSuccess swap which
 * of the two is visible. Both need setLoadSir to have run first, as the two fields stay null until
 * then.
 */
package com.github.tvbox.osc.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.github.tvbox.osc.util.AppManager;

public abstract class BaseActivity extends Activity {
    private View loadTarget;
    private View loadCover;

    protected abstract int getLayoutResID();

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is in place before init runs, so init can find its views.
        setContentView(getLayoutResID());
        // Registering here lets AppManager.finishAllActivity reach every screen built on this
        // base.
        AppManager.getInstance().addActivity(this);
        init();
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Binds a loading cover to the view: the view is moved into a frame, in its own place, beside
     * a ProgressBar that showLoading shows over it.
     */
    protected void setLoadSir(View view) {
        // A second call for the bound view returns early, so it is not wrapped twice. Binding
        // another view moves both fields to it and leaves the earlier frame where it is.
        if (view == loadTarget) {
            return;
        }
        // The view must already have a ViewGroup parent. Its index and layout params are taken
        // before removal, so the frame can take exactly its slot.
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeViewAt(index);

        FrameLayout frame = new FrameLayout(this);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar cover = new ProgressBar(this);
        cover.setVisibility(View.GONE);
        frame.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The frame goes in with the view's old params, so the surrounding layout is unchanged,
        // while the view now fills the frame.
        parent.addView(frame, index, params);

        loadTarget = view;
        loadCover = cover;
    }

    protected void showLoading() {
        // INVISIBLE rather than GONE keeps the view's space, so a frame sized by its content keeps
        // its size while the spinner shows.
        loadTarget.setVisibility(View.INVISIBLE);
        loadCover.setVisibility(View.VISIBLE);
    }

    protected void showSuccess() {
        loadCover.setVisibility(View.GONE);
        loadTarget.setVisibility(View.VISIBLE);
    }
}
