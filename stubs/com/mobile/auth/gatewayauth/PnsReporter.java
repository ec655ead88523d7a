/*
 * Stand-in for the carrier number-auth SDK (a sign-in service that no registry serves): the SDK's
 * reporter; only its log switch is kept.
 */
package com.mobile.auth.gatewayauth;

public class PnsReporter {
    boolean loggerEnable;

    public void setLoggerEnable(boolean enable) {
        loggerEnable = enable;
    }
}
