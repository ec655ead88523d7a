// Stand-in for Flutter's embedding (not served by any registry): the engine's platform view types.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
