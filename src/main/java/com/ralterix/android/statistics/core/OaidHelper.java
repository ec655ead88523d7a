/*
 * Obtains the device OAID through the oaid library and passes it to a callback supplied by the
 * caller, and also reads a text asset into a string. The constructor registers the application
 * with DeviceIdentifier, whose completion is only logged, and stores the callback. getDeviceIds
 * then asks for the OAID only when the device reports support. Errors are logged and never reach
 * the callback, so the caller gets no call on failure or on unsupported devices.
 */
package com.ralterix.android.statistics.core;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.github.gzuliyujiang.oaid.IRegisterCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OaidHelper {
    public final static String TAG="OaidHelperTag";
    public interface  AppOaidCallBack {
        void getOaidCallBack(String oaid);
    }
    private final AppOaidCallBack appOaidCallBack;
    public OaidHelper(Application application,AppOaidCallBack appOaidCallBack) {
        DeviceIdentifier.register(application, false, new IRegisterCallback() {
            @Override
            public void onComplete(final String clientId, final Exception error) {
                Log.d(TAG,"onComplete clientId: " + clientId + " error: " + (error==null?"":error.getMessage()));
            }
        });
        this.appOaidCallBack = appOaidCallBack;
    }

    public void getDeviceIds(Context context) {
        if (DeviceID.supportedOAID(context)) {
            DeviceID.getOAID(context, new IGetter() {
                @Override
                public void onOAIDGetComplete(String result) {
                    Log.d(TAG, "onOAIDGetComplete result: " + result);
                    // The result is forwarded exactly as the library delivers it, with no check
                    // for null or empty values.
                    appOaidCallBack.getOaidCallBack(result);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    Log.d(TAG,"onOAIDGetError error: " + (error==null?"":error.getMessage()));
                }
            });
        }
    }
    /**
     * Returns the asset's lines, each ending in '\n', so a file without a trailing newline gains
     * one. If opening or reading throws an IOException, it returns an empty string.
     */
    public static  String loadPemFromAssetFile(Context context, String fileName) {
        String content = "";
        try (InputStream in = context.getAssets().open(fileName);
             BufferedReader in_buff = new BufferedReader(new InputStreamReader(in))) {
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in_buff.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            content = buffer.toString();
        } catch (IOException e) {
            Log.e(TAG,"loadPemFromAssetFile failed");
        }
        return content;
    }
}
