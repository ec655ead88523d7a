/*
 * Activity that hosts the Flutter UI through FlutterFragmentActivity with no changes.
 */
package com.solmeto.translation

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity()
