/*
 * Sets up process-wide state when the app starts. It keeps this instance for getInstance and
 * builds Hawk storage before passing the application to MyApp.initParams.
 */
package com.github.tvbox.osc.base;

import android.app.Application;

import com.github.tvbox.osc.cms.MyApp;
import com.orhanobut.hawk.Hawk;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
        MyApp.initParams(this);
    }

    public static App getInstance() {
        return instance;
    }
}
