// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc;

import android.app.Application;

public class GameApplication extends Application {
}
