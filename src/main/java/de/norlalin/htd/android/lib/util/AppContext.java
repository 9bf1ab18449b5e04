/*
 * Keeps the Application in a static field so any code can get a Context without holding its own;
 * setApplication must run first, or getContext returns null.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Application;
import android.content.Context;

/**
 * Global application context (for activities etc). Context can
 * be accessed wherever this class is imported and getContext() 
 * can be used as param. 
 */
public final class AppContext {
    private static Application application;

    public static Context getContext() {
        return application;
    }

    public static void setApplication(Application application) {
        AppContext.application = application;
    }
}
