// Stand-in for the Flutter embedding (an engine, not served): no Dart plug-ins exist here to
// register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
