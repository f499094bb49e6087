/*
 * Application subclass that starts Bugly with default settings when the app process is created.
 */
package com.wellaza.ddbugly;

import android.app.Application;

public class DDBuglyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DDBugly.init(this);
    }
}
