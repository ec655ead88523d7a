/*
 * Builds an Intent from ShortcutParams for the Activity Result API. When both a package and a
 * class name are given, the Intent targets that exact component; otherwise it resolves by action
 * alone.
 */
package com.ralterix.android.statistics.core.splash

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.activity.result.contract.ActivityResultContract

class ShortcutActivityContract : ActivityResultContract<ShortcutParams, Boolean>() {
    override fun createIntent(context: Context, input: ShortcutParams): Intent {
        Log.i("CJAdSdk.AdLoad.Splash", "shortcut->>>> createIntent")
        return Intent(input.action).apply {
            // If either name is null, no component is set and the action alone decides the target.
            if (input.packageName != null && input.className != null) {
                component = ComponentName(input.packageName, input.className)
            }
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        Log.i("CJAdSdk.AdLoad.Splash", "shortcut->>>> parseResult")
        // Returns true for every result code and ignores the returned intent.
        return true
    }
}
