/*
 * Stand-in for the tools class that ships inside the carrier number-auth SDK (no registry serves
 * it): the app's package name, which the auth page resolves its drawables in.
 */
package com.nirvana.tools.core;

import android.content.Context;

public class AppUtils {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
