/*
 * On app start, loads kd_config.json into KdTool.config, then calls Comm.appInit with this
 * application.
 */
package com.velritra;

import android.app.Application;

import com.velritra.mz.Comm;

public class KdApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        KdTool.loadConfig(this);
        Comm.appInit(this);
    }
}
