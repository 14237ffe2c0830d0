// Stand-in for the Flutter embedding (an engine, not served): a plain Activity where the
// Flutter lobby would draw. The lobby's broadcasts are played by the start and the tests.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
