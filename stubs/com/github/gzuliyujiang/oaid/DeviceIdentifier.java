// Stand-in for the OAID device-identifier library (an outside device service): registration
// answers the device's client id (its ANDROID_ID).
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.provider.Settings;

public class DeviceIdentifier {
    public static void register(Application application, boolean oaidOnly, IRegisterCallback callback) {
        callback.onComplete(Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID), null);
    }
}
