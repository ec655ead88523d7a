/*
 * Connects a Flutter app to a native ad and statistics SDK from a host Activity. Method-channel
 * calls set up the SDK, start splash activities, show reward or interstitial ads and read cached
 * flags. Ad lifecycle callbacks go back to Dart as maps through eventSink, which exists only while
 * a listener is attached through onListen. A second event channel sends workflow prompts
 * ("privacy", "vipDialog") to Dart. Dart answers on a basic message channel, which resumes the
 * chain that the workflow callback stored earlier, so startHomeWorkFlow must run before those
 * answers have any effect.
 */
package com.example.flutter_gromore_new

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.example.flutter_gromore_new.ad.AdParamsProviderImpl
import com.example.flutter_gromore_new.ad.AppInfoProviderImpl
import com.example.flutter_gromore_new.ad.ChannelInfoProviderImpl
import com.example.flutter_gromore_new.ad.SplashAdViewImpl
import com.example.flutter_gromore_new.event.AdEvent
import com.example.flutter_gromore_new.extension.toTimestamp
import com.example.flutter_gromore_new.page.splash.AdSplashActivity
import com.example.flutter_gromore_new.page.splash.BaseSplashActivity
import com.example.flutter_gromore_new.view.NativeViewFactory
import com.ralterix.android.statistics.core.Ad
import com.ralterix.android.statistics.core.AdLoaders
import com.ralterix.android.statistics.core.AdSdk
import com.ralterix.android.statistics.core.PrivacyDialogBlockChain
import com.ralterix.android.statistics.core.VipDialogBlockChain
import com.ralterix.android.statistics.core.config.AdConfig
import com.ralterix.android.statistics.repository.localcache.AdConfigCache
import com.ralterix.android.statistics.repository.localcache.AdLocalCache
import com.ralterix.android.statistics.workflow.WorkFlows
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.lang.ref.WeakReference

/**
 * Keeps a strong reference to the host Activity for its whole life; every ad launch, activity
 * start and runOnUiThread post goes through it.
 */
class PluginDelegate(
    private val activity: Activity,
    private val flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val tag = "cqw"

    companion object {
        /**
         * Overwritten in init by each new delegate, so it points at the most recently constructed
         * one; being weak, it does not keep that delegate or its Activity reachable.
         */
        var instance: WeakReference<PluginDelegate>? = null
        /**
         * View type id under which registerNativeView registers NativeViewFactory; Dart must ask
         * for the platform view with this same string.
         */
        const val FEED_VIEW_TYPEID = "plugins.com.hncj.flutter/feed_view"
    }

    /**
     * Created in addMessageListener during init; the handler set there lives as long as the
     * messenger keeps it.
     */
    private var messageChannel: BasicMessageChannel<Any>? = null

    /**
     * Set only when the main workflow calls showPrivacyDialog. A "receive-privacy" message that
     * arrives before then is ignored.
     */
    private var privacyChain: PrivacyDialogBlockChain? = null

    /**
     * Set only by showVipDialog. Any unrecognised message string reaches this chain; one that
     * arrives before then is ignored.
     */
    private var vipDialogChain: VipDialogBlockChain? = null

    /**
     * Ad lifecycle sink, set by onListen and cleared by onCancel; addEvent sends nothing while it
     * is null.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Written by the anonymous StreamHandler in addWorkFlowEventListener; the workflow callbacks
     * skip sending when it is null, so a prompt raised before Dart listens is lost.
     */
    var workFlowEventSink: EventChannel.EventSink? = null

    /**
     * Registers the message and workflow channels at construction, before Dart can send anything;
     * the method channel and the ad event channel are not registered here.
     */
    init {
        instance = WeakReference(this)
        addMessageListener()
        addWorkFlowEventListener()
    }

    /**
     * Gives null, not an exception, when the host Activity is not a FragmentActivity.
     */
    fun getActivity(): FragmentActivity? = activity as? FragmentActivity

    /**
     * 原生视图注册
     */
    fun registerNativeView() {
        val registry = flutterPluginBinding.platformViewRegistry
        val messenger = flutterPluginBinding.binaryMessenger
        registry.registerViewFactory(FEED_VIEW_TYPEID, NativeViewFactory(messenger, this))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        // Each branch answers result once; ad and splash calls reply success(null) right after
        // launching, before any ad shows, while initAd replies later from the SDK callback.
        when (call.method) {
            "showRewardVideoAd" -> {
                showRewardVideoAd(call)
                result.success(null)
            }
            "initAd" -> initAd(call, result)
            "showInterstitialAd" -> {
                showInterstitialAd(call)
                result.success(null)
            }
            // 获取广告项目id
            "getBusinessId" -> {
                result.success(AdConfigCache.businessId)
            }

            "getOAID" -> {
                result.success(AdLocalCache.oaid)
            }

            "initAdForSplash" -> {
                initAdForSplash()
                result.success(null)
            }

            "startHomeWorkFlow" -> {
                startHomeWorkFlow()
                result.success(null)
            }

            "showSplashAd" -> {
                showSplashAd()
                result.success(null)
            }

            "isShowAd" -> {
                // Example: isBlack "1" returns true; "0", null or any other value returns false.
                if (AdConfigCache.isBlack != "1") {
                    result.success(false) // 不展示广告
                } else {
                    result.success(true) // 展示广告
                }
            }

            "getApiVersion" -> {
                result.success(AdSdk.apiVersion)
            }

            "setIsMember" -> {
                val isMemberStr = call.argument<String>("isMember")
                // A missing or non-numeric value becomes 0, so only a string that parses to 1
                // (such as "1") sets isVip; "2" or "yes" sets it false.
                val isMember = isMemberStr?.toIntOrNull() ?: 0
                AdSdk.isVip = (isMember == 1)
                result.success(true)
            }

            else -> {
                // Any method name not listed above is reported as not implemented to Dart.
                result.notImplemented()
            }

        }

    }

    private fun addMessageListener() {

        messageChannel = BasicMessageChannel(
            flutterPluginBinding.binaryMessenger,
            "flutter_gromore_new_message",
            StandardMessageCodec()
        )

        messageChannel?.setMessageHandler { message, reply ->
            Log.d(tag, "Receive Message From Flutter------>>$message")
            // The message strings are the protocol: "receive-privacy" accepts the stored privacy
            // chain, "receive-splash-privacy" only records consent in the local cache, and any
            // other string accepts the VIP chain.
            when (message as String) {
                "receive-privacy" -> {
                    privacyChain?.onAccept { }
                }

                "receive-splash-privacy" -> {
                    AdLocalCache.isPrivacyAgree = true
                }

                else -> {
                    vipDialogChain?.onAccept({ })
                }
            }
            // Replies null for every handled message so the Dart send completes.
            reply.reply(null)

        }

    }

    /**
     * 添加 workflow Event 监听
     */
    private fun addWorkFlowEventListener() {

        EventChannel(
            flutterPluginBinding.binaryMessenger,
            "flutter_gromore_new_event/work_flow"
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // A null events argument leaves the previous sink in place.
                    if (events != null) {
                        workFlowEventSink = events
                    }
                }

                override fun onCancel(arguments: Any?) {
                    workFlowEventSink = null
                }
            },
        )

    }

    /**
     * 激励视频广告
     */
    private fun showRewardVideoAd(call: MethodCall?) {

        // 确保sdk被初始化了
        if (AdSdk.isSdkInit()) {

            val adUUID = call?.argument<String>("adUUID")
            Log.e(tag, "11==$adUUID")
            // A missing adUUID becomes an empty string, so every event still carries a uuid.
            val uuid = call?.argument<String>("adUUID") ?: ""
            // The three callbacks emit onShow, onReward and onClose AdEvents tagged "rewardType"
            // with the caller's uuid and empty params, which lets Dart match events to its
            // request.
            AdLoaders.startRewardAd(
                activity,
                {
                    val adParams: MutableMap<String, String> = hashMapOf()
                    addEvent(AdEvent("rewardType", "onShow", uuid, adParams))
                },
                {
                    val adParams: MutableMap<String, String> = hashMapOf()
                    addEvent(AdEvent("rewardType", "onReward", uuid, adParams))
                },
                {
                    val adParams: MutableMap<String, String> = hashMapOf()
                    addEvent(AdEvent("rewardType", "onClose", uuid, adParams))
                }
            )
        } else {
            // With the SDK not ready, nothing loads and no event is sent, yet onMethodCall has
            // already replied success.
            Log.e(tag, "222222222222")
        }

    }

    /**
     * 插屏类型广告
     */
    private fun showInterstitialAd(call: MethodCall?) {

        // Without an initialised SDK this returns silently, with no log and no event.
        if (AdSdk.isSdkInit()) {
            val adUUID = call?.argument<String>("adUUID") ?: ""

            // Sends an onLoaded event; the loaded Ad object itself is not passed to Dart.
            val onAdLoaded: (Ad) -> Unit = { ad ->
                val adParams: MutableMap<String, String> =
                    hashMapOf()
                addEvent(AdEvent("interstitialType", "onLoaded", adUUID, adParams))
            }
            AdLoaders.startInterstitialAd(
                activity, onAdLoaded,
                {
                    val adParams: MutableMap<String, String> = hashMapOf()
                    addEvent(AdEvent("interstitialType", "onShow", adUUID, adParams))
                },
                {
                    val adParams: MutableMap<String, String> = hashMapOf()
                    addEvent(AdEvent("interstitialType", "onClose", adUUID, adParams))
                }
            )
        }
    }

    /**
     * 初始化闪屏 ad
     */
    private fun initAdForSplash() {
        // Starts a new activity on top of the host; nothing waits for it, so the method call
        // returns at once.
        activity.startActivity(Intent(activity, BaseSplashActivity::class.java))
    }

    /**
     * 展示启动图
     */
    private fun showSplashAd() {
        activity.startActivity(Intent(activity, AdSplashActivity::class.java))
    }

    /**
     * SDK 初始化
     */
    private fun initAd(call: MethodCall, result: MethodChannel.Result) {
        // 这里是初始化核心代码
        val application: Application = activity.application
        // Builds the config by position from call arguments. Missing accessPem and umKey become
        // empty strings, the seven splash styling values pass through as nullable strings, the
        // three booleans are fixed false, and the four time strings go through toTimestamp. result
        // is answered only when AdSdk.init calls back with the oaid, so the Dart future stays
        // pending until then.
        val config = AdConfig(
            AppInfoProviderImpl(call),
            AdParamsProviderImpl(call),
            null,
            ChannelInfoProviderImpl(call),
            SplashAdViewImpl(
                call.argument<String>("splashBackground"),
                call.argument<String>("progressColor"),
                call.argument<String>("progressText"),
                call.argument<String>("progressTextColor"),
                call.argument<String>("progressBackgroundColor"),
                call.argument<String>("progressMarginBottom"),
                call.argument<String>("thumbIcon")
            ), null, call.argument<String>("accessPem") ?: "",
            call.argument<String>("umKey") ?: "",
            false,
            false,
            false,
            call.argument<String>("adInitStartTime").toTimestamp(),
            call.argument<String>("adInitEndTime").toTimestamp(),
            call.argument<String>("oaidStartTime").toTimestamp(),
            call.argument<String>("oaidEndTime").toTimestamp()
        )

        // 初始化操作
        AdSdk.init(
            application,
            config,
        ) { oaid ->
            result.success(oaid)
            // 初始化成功获取oaid回调
        }
    }

    /**
     *
     *   WorkFlows的初始化
     *
     */
    private fun startHomeWorkFlow() {

        // Each callback stores its chain before posting the Dart event on the UI thread, so a Dart
        // reply prompted by that event finds the chain already set.
        WorkFlows.startMainFlow(activity, object : WorkFlows.MainFlowCallback {

            // strictMode is not forwarded; Dart receives only the string "privacy".
            override fun showPrivacyDialog(chain: PrivacyDialogBlockChain, strictMode: Boolean) {
                privacyChain = chain
                // 用强引用存下来.
                activity.runOnUiThread {
                    workFlowEventSink?.success("privacy")
                }
            }

            override fun showVipDialog(chain: VipDialogBlockChain) {
                // A later call replaces the earlier chain, so only the newest one receives Dart's
                // accept.
                vipDialogChain = chain
                activity.runOnUiThread {
                    workFlowEventSink?.success("vipDialog")
                }
            }

        })
    }

    /**
     * AdEvent values are sent as maps posted to the UI thread; anything else is sent directly on
     * the calling thread. While eventSink is null the event is dropped.
     */
    fun addEvent(event: Any) {

        eventSink?.let {
            if (event is AdEvent) {
                Log.d(tag, "EventChannel addEvent event:${event.toMap()}")
                activity.runOnUiThread {
                    // Reads eventSink again inside the posted block, so an onCancel that runs
                    // between posting and execution drops the event.
                    eventSink?.success(event.toMap())
                }
            } else {
                eventSink?.success(event)
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A null events argument keeps the earlier sink.
        if (events != null) {
            Log.d(tag, "EventChannel onListen arguments:$arguments")
            eventSink = events
        }
    }

    override fun onCancel(arguments: Any?) {
        Log.d(tag, "EventChannel onCancel")
        eventSink = null
    }
}
