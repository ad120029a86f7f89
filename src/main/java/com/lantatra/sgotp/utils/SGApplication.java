package com.lantatra.sgotp.utils;

import android.app.Application;

public class SGApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
