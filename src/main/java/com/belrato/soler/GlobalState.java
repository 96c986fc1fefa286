package com.belrato.soler;

import android.app.Application;

/**
 * Holds the SiteDatabase shared by activities for the process lifetime. It is null until set.
 */
public class GlobalState extends Application {

    private SiteDatabase database;
    public SiteDatabase getDatabase() {
        return database;
    }
    public void setDatabase(SiteDatabase database){
        this.database = database;
    }
}
