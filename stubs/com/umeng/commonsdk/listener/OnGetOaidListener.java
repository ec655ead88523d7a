// Stand-in for the Umeng analytics SDK (an outside analytics service): the OAID callback type.
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
