/*
 * Lets Dart ask native code for an OAID from a key and a channel string. setUp binds a single
 * message channel whose name gets a dot-prefixed suffix when one is given. With a non-null api,
 * each message's two string arguments are unpacked and handed to getOAId, whose callback replies
 * with wrapError on failure or wrapResult otherwise. With a null api the handler is removed.
 */
package com.example.flutter_gromore_new

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import kotlin.Result

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface StatisticsSdkHostApi {
  fun getOAId(umKey: String, umChannel: String, callback: (Result<String>) -> Unit)

  companion object {
    /** The codec used by StatisticsSdkHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      MessagesPigeonCodec()
    }
    /** Sets up an instance of `StatisticsSdkHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: StatisticsSdkHostApi?, messageChannelSuffix: String = "") {
      // Example: suffix "a" gives a channel ending "getOAId.a"; an empty suffix leaves the name
      // unchanged.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.fluttergromore.new.StatisticsSdkHostApi.getOAId$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The arguments are positional: index 0 is umKey and index 1 is umChannel.
            val umKeyArg = args[0] as String
            val umChannelArg = args[1] as String
            api.getOAId(umKeyArg, umChannelArg) { result: Result<String> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
