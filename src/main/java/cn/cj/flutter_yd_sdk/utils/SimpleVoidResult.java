/*
 * Implements Messages.VoidResult by writing one debug log line per outcome under the "YdSdk" tag,
 * prefixed with the given message tag.
 */
package cn.cj.flutter_yd_sdk.utils;

import android.util.Log;

import cn.cj.flutter_yd_sdk.Messages;

public class SimpleVoidResult implements Messages.VoidResult {
    final String messageTag;
    public SimpleVoidResult(String messageTag) {
        this.messageTag = messageTag;
    }
    @Override
    public void success() {
        Log.d("YdSdk", messageTag + " succeeded");
    }

    @Override
    public void error(Throwable error) {
        // Only the error's message is logged; the stack trace is dropped.
        Log.d("YdSdk", messageTag + " error: " + error.getMessage());
    }
}
