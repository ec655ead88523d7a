/*
 * Shows the configured splash view with its progress animation and swallows back presses. When the
 * activity is first created and its intent carries shortcut parameters, it launches the shortcut
 * contract. When that result returns, it reads the wrapped main intent and sends StartHomePage
 * through the event bus. If the send reports failure, it starts the main intent itself, and it
 * finishes with a fade either way.
 */
package com.ralterix.android.statistics.core.splash

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.utils.StatusBarHelper
import com.ralterix.android.statistics.workflow.SingleReceiverEvent
import com.ralterix.android.statistics.workflow.SingleReceiverEventBus

/**
 * Keys for the intent extras read by this activity: the main intent is stored under this key and
 * the ShortcutParams under the next.
 */
const val MAIN_INTENT_KEY = "main_intent"
const val SHORTCUT_PARAMS_KEY = "shortcut_params"

class FakeSplashActivity : FragmentActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity reaches
     * STARTED, which the activity result API requires.
     */
    private val shortcutLauncher: ActivityResultLauncher<ShortcutParams> = registerForActivityResult(
        ShortcutActivityContract()
    ) {
        Log.i("CJAdSdk.AdLoad.Splash", "shortcut->>>> launch main")
        // With no main intent extra, nothing is sent and the activity stays open.
        getMainIntent()?.let { mainIntent ->
            SingleReceiverEventBus.sendSafely(this, SingleReceiverEvent.StartHomePage) {
                Log.i("CJAdSdk.AdLoad.Splash", "shortcut->>>> sendSafely isSuccess:$it")
                if (it) {
                    runFinish()
                } else {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(mainIntent)
                    runFinish()
                }
            }
        }
    }

    private lateinit var splashAdView: SplashAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarHelper.translucent(this)
        super.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback {
            // Consume back presses while the splash is shown.
        }

        splashAdView = AdSdk.adConfig.splashAdView
        setContentView(splashAdView.createContentView(this))
        splashAdView.startProgressAnimation()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val params = getShortcutParams()
        // The null check keeps a recreated activity from launching the shortcut a second time;
        // after recreation the pending result goes to the re-registered launcher.
        if (savedInstanceState == null && params != null) {
            shortcutLauncher.launch(params)
        }
    }

    override fun onDestroy() {
        splashAdView.cancelProgressAnimation()
        shortcutLauncher.unregister()
        super.onDestroy()
    }

    private fun getShortcutParams(): ShortcutParams? {
        return IntentCompat.getParcelableExtra(intent, SHORTCUT_PARAMS_KEY, ShortcutParams::class.java)
    }

    private fun getMainIntent(): Intent? {
        return IntentCompat.getParcelableExtra(intent, MAIN_INTENT_KEY, Intent::class.java)
    }

    /**
     * The fade is applied right after finish() so it covers the closing transition. API 34 and
     * later use overrideActivityTransition, and older releases use overridePendingTransition.
     */
    internal fun runFinish() {
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
