// Stand-in for the ActiveAndroid ORM (not served by any registry): a small working replacement
// over android.database.sqlite, with only the members this project calls.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * Opens the database when the application is created.
 */
public class Application extends android.app.Application {

    /**
     * ActiveAndroid also disposes in onTerminate; this stub doesn't.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
