/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): receives the
 * view inflated from a registered layout once the auth page has created it.
 */
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);
}
