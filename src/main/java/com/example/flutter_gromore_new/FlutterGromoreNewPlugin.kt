/*
 * Connects the Flutter engine to a PluginDelegate and to UMeng. Attaching to the engine creates
 * the method and event channels and registers the host API that serves getOAId. Each activity
 * attach builds a new delegate bound to that activity, then gives it both channels and native-view
 * registration. Config changes reuse the same detach and attach path, so the delegate is rebuilt
 * each time.
 */
package com.example.flutter_gromore_new

import com.ralterix.android.statistics.utils.UmengHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec

class FlutterGromoreNewPlugin: FlutterPlugin, ActivityAware, StatisticsSdkHostApi {
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  /**
   * Set in onAttachedToEngine; lateinit, so the activity callbacks and getOAId depend on the
   * engine having attached first.
   */
  private lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  private var delegate: PluginDelegate? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_new")
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_new_event")
    
    // 注册 Pigeon API
    StatisticsSdkHostApi.setUp(flutterPluginBinding.binaryMessenger, this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // Passing null unregisters this plugin as the host API implementation on the messenger.
    StatisticsSdkHostApi.setUp(flutterPluginBinding.binaryMessenger, null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Handlers are set only once an activity attaches, so calls arriving before that, or after it
    // detaches, have no handler.
    delegate = PluginDelegate(binding.activity, flutterPluginBinding).also {
      methodChannel.setMethodCallHandler(it)
      eventChannel.setStreamHandler(it)
      it.registerNativeView()
    }
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // The channels no longer reach the old delegate and its activity.
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // A new channel object with the same name clears whatever handler is registered on that name
    // on the messenger.
    BasicMessageChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_new_message", StandardMessageCodec()).setMessageHandler(null)
    EventChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_new_event/work_flow").setStreamHandler(null)
    delegate = null
  }

  /**
   * Initialises UMeng on the application context with the given key and channel, then reports the
   * OAID through the callback.
   */
  override fun getOAId(
    umKey: String,
    umChannel: String,
    callback: (Result<String>) -> Unit
  ) {
    try {
      val context = flutterPluginBinding.applicationContext
      // 初始化UMeng
      UmengHelper.preInit(context, umKey, umChannel)
      UmengHelper.init(context, umKey, umChannel)
      // 获取OAID
      UmengHelper.getOAId(context) { oaid ->
        if (oaid != null) {
          callback(Result.success(oaid))
        } else {
          callback(Result.failure(Exception("Failed to get OAID")))
        }
      }
    } catch (e: Exception) {
      // Exceptions thrown during initialisation reach the caller as a failure result instead of
      // propagating.
      callback(Result.failure(e))
    }
  }
}
