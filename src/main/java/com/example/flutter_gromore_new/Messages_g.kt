/*
 * Builds Pigeon reply envelopes: a one-element list on success, or a three-element list on error.
 */
package com.example.flutter_gromore_new

import android.util.Log

/**
 * 构建正常 Pigeon 响应。
 * 将结果包装成一个单元素列表。
 */
internal fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

/**
 * 构建 Pigeon 错误响应。
 * FlutterError 时包含 code、message、details；其他异常包含类型、消息和堆栈。
 */
internal fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is FlutterError) {
    listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    // The code becomes the class simple name, such as IllegalStateException, and details hold the
    // cause and stack trace.
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}
