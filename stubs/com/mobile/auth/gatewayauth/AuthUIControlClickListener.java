/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): the listener
 * of clicks on the auth page's own controls (code 7000xx, details as JSON).
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
