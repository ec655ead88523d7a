/*
 * Pigeon message codec with no custom types; both overrides forward unchanged to
 * StandardMessageCodec, so only standard values are encoded.
 */
package com.example.flutter_gromore_new

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

open class MessagesPigeonCodec : StandardMessageCodec() {
  override protected fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return super.readValueOfType(type, buffer)
  }

  override protected fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    super.writeValue(stream, value)
  }
}
