/*
 * Holds process-wide state: the static instance set in onCreate, the device chosen at launch, and
 * the one PlayController that every command goes through.
 */
package com.galsaza.app;

import android.app.Application;

import com.galsaza.action.PlayController;
import com.galsaza.model.DeviceItem;

public class WAApplication extends Application {
    public static WAApplication instance;
    public DeviceItem currentDevice;
    private final PlayController playController = new PlayController();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public PlayController getPlayController() {
        return playController;
    }
}
