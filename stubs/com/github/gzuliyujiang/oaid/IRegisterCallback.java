// Stand-in for the OAID device-identifier library (an outside device service).
package com.github.gzuliyujiang.oaid;

public interface IRegisterCallback {
    void onComplete(String clientId, Exception error);
}
