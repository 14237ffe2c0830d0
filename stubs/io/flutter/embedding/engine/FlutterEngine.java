// Stand-in for the Flutter embedding (an engine, not served): an engine made from a Context.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    private final Context context;

    public FlutterEngine(Context context) {
        this.context = context;
    }
}
