/*
 * Creates a platform view backed by a FrameLayout. When the plugin has an activity, the feed ad is
 * loaded into that layout and cleared when the ad finishes or the view is disposed. Without an
 * activity the layout is built on the given context and stays empty.
 */
package com.example.flutter_gromore_new.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.example.flutter_gromore_new.PluginDelegate
import com.ralterix.android.statistics.core.AdLoaders
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 信息流广告原生视图：容器交给 AdLoaders.startFeedAd 填充
 */
class NativeViewFactory(
    private val messenger: BinaryMessenger,
    private val delegate: PluginDelegate
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val activity = delegate.getActivity()
        val container = FrameLayout(activity ?: context)
        activity?.let {
            AdLoaders.startFeedAd(it, container, onAdFinished = { container.removeAllViews() })
        }
        return object : PlatformView {
            override fun getView(): View = container

            override fun dispose() {
                container.removeAllViews()
            }
        }
    }
}
