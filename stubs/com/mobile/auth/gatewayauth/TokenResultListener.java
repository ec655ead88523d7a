/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): the listener
 * that receives every result of the helper as TokenRet JSON.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
