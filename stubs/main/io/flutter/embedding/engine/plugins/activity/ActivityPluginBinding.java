// Stand-in for the Flutter embedding, which no registry here serves: only the members that the
// plug-in, its example and its tests call.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}
