// Stands in for Flutter's embedding (io.flutter), which no registry here serves: an Activity that,
// as Flutter's does, creates its engine in onCreate and hands it to configureFlutterEngine. The
// engine stays reachable through getFlutterEngine() for the Dart side played by the tests.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}
}
