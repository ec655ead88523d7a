// Stand-in for Flutter's embedding (not served by any registry): the activity a plug-in is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();

    /** The activity's androidx Lifecycle. */
    Object getLifecycle();
}
