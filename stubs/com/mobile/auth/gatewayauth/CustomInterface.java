/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): click callback
 * of a view registered on the auth page or its privacy alert.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
