/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): the listener
 * of results of the pages that openUserPage starts from the auth page.
 */
package com.mobile.auth.gatewayauth;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
