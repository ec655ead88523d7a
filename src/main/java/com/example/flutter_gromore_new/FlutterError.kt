/*
 * Error carrying a code, message and details that wrapError reports field by field.
 */
package com.example.flutter_gromore_new

class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()
