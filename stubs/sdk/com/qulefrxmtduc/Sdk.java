// Stand-in for the channel SDK, which no registry serves: only what the app calls.
// Answers arrive on the main thread, as a device's SDK gives them.
package com.qulefrxmtduc;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Sdk {
    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    static void answer(Runnable notify) {
        new Handler(Looper.getMainLooper()).post(notify);
    }

    public void init(Activity activity, String productCode, String productKey) {
        Log.i("Sdk", "init " + productCode);
        answer(() -> Platform.getInstance().initNotifier.onSuccess());
    }

    public void exit(Activity activity) {
        answer(() -> Platform.getInstance().exitNotifier.onSuccess());
    }

    public void onCreate(Activity activity) {}

    public void onStart(Activity activity) {}

    public void onRestart(Activity activity) {}

    public void onPause(Activity activity) {}

    public void onResume(Activity activity) {}

    public void onStop(Activity activity) {}

    public void onDestroy(Activity activity) {}

    public void onNewIntent(Intent intent) {}

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
