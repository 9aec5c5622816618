package com.tencent.tmgp.qldqlmol;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (not in the test suite): launcher, splash, MainActivity, permissions allowed; then each URL of
 * -Dbridge (space-separated) goes to the WebView's client as the game page sends it; prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's Log output to the console, so the stub SDK's Log.i lines appear
        // between the screen dumps.
        ShadowLog.stream = System.out;
        GameServer.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two virtual seconds pass the 1 s delay that the stub splash posts before onSplashStop,
        // so the next activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("splash finished: " + splash.isFinishing());
        // MainActivity is built from the Intent the splash started, so it receives whatever extras
        // that Intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Null when MainActivity made no permission request.
        if (asked != null) {
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            // The result array holds two grants, matching the two permissions that AppTest expects
            // to be asked for.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        }
        WebView webView = main.findViewById(R.id.webView);
        show(main, webView);
        // With no -Dbridge, the default "" splits into one empty string, which isEmpty skips. The
        // pattern \\s+ absorbs runs of spaces, so "a  b" gives a and b.
        for (String url : System.getProperty("bridge", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            System.out.println("> " + url);
            // The client is called directly, as a page navigating to the URL would call it;
            // whether it took the URL is not printed.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            // Twenty rounds of a 50 ms sleep followed by idle give about one second for replies,
            // such as the sign-in check, to reach the main looper.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(main, webView);
        }
    }

    /**
     * The toast and dialog are the latest of the whole run, so an old toast is printed again until
     * a new one replaces it. A dialog is shown only while it is still showing.
     */
    private static void show(Activity activity, WebView webView) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "")
                + "\n  url: " + shadowOf(webView).getLastLoadedUrl()
                + "\n  toast: " + ShadowToast.getTextOfLatestToast()
                + "\n  dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() : null));
    }
}
