// Stand-in for the OAID device-identifier library (an outside device service): the device's OAID,
// which this stand-in derives from ANDROID_ID; a device without one does not support OAID.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceID {
    public static boolean supportedOAID(Context context) {
        return androidId(context) != null;
    }

    public static void getOAID(Context context, IGetter getter) {
        String androidId = androidId(context);
        if (androidId == null) {
            getter.onOAIDGetError(new IllegalStateException("OAID unsupported"));
        } else {
            getter.onOAIDGetComplete(UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString());
        }
    }

    private static String androidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
