/*
 * Builds the home screen from MyApp's state. init shows the announcement in the marquee, opens
 * AccountActivity from the account button, and starts an UpgradeManager check against MyApp's app
 * URL with the upgrade description text.
 */
package com.github.tvbox.osc.ui.activity;

import android.content.Intent;
import android.view.View;

import com.github.tvbox.osc.R;
import com.github.tvbox.osc.base.BaseActivity;
import com.github.tvbox.osc.cms.MarqueeView;
import com.github.tvbox.osc.cms.MyApp;
import com.github.tvbox.osc.cms.UpgradeManager;

/**
 * Home screen after a login: the announcement, the app upgrade and the way to the account screen.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_home;
    }

    @Override
    protected void init() {
        MarqueeView txtAnnouncement = findViewById(R.id.txtAnnouncement);
        txtAnnouncement.setText2(MyApp.getAnnouncement(), 0);

        findViewById(R.id.btnAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, AccountActivity.class));
            }
        });

        // Runs each time this screen is created. With an empty app URL no upgrade dialog appears,
        // as HomeActivityTest checks.
        new UpgradeManager(this).check(MyApp.getAppUrl(), getString(R.string.upgrade_description));
    }
}
