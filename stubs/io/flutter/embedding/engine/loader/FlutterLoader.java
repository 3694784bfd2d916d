// Stand-in for the UI framework's engine loader: it starts no engine and logs what it is handed.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.util.Log;

public class FlutterLoader {
    private static final String TAG = "FlutterLoader";

    public void startInitialization(Context context) {
        Log.i(TAG, "startInitialization " + context.getPackageName());
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        Log.i(TAG, "ensureInitializationComplete " + String.join(" ", args));
    }
}
