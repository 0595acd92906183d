/*
 * Launch step: reads the speaker's address from default preferences and makes it the current
 * device. It then asks the speaker for its state and starts MusicControlService unless the
 * notification was hidden.
 */
package com.galsaza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galsaza.model.DeviceItem;
import com.galsaza.service.MusicControlService;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speaker's address (host:port) is a setting.
        String address = PreferenceManager.getDefaultSharedPreferences(this).getString("device_address", null);
        // Without an address no device is set and no service starts.
        if (address == null) return;
        WAApplication.instance.currentDevice = new DeviceItem(address);
        WAApplication.instance.getPlayController().status();
        if (!MusicControlService.notificationHidden) {
            startService(new Intent(this, MusicControlService.class));
        }
    }
}
