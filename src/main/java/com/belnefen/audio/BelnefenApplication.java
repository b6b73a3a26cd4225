package com.belnefen.audio;

import android.app.Application;
import android.content.Context;

import com.belnefen.utils.LifecycleHandler;

/**
 * This application class is excuted before activity fragement, service, etc.
 */
public class BelnefenApplication extends Application {

    /**
     * Set in onCreate; getAppContext returns null before the application has been created.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The handler receives lifecycle events for every activity in the app.
        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }

    /**
     * get application context
     * @return application context
     */
    public static Context getAppContext() {
        return mContext;
    }
}
