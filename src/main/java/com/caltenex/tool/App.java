/*
 * Keeps the application context in a static field for code that has no Context of its own, and
 * sets up Logger output when the application starts.
 */
package com.caltenex.tool;

import android.app.Application;
import android.content.Context;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Logger's adapters are static, so clearing them first stops a second start in the same
        // process from printing each line twice.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    public static Context getContext() {
        return context;
    }
}
