/*
 * Robolectric tests of start-up, permissions, the JavaScript bridge, sign-in, role reports,
 * payment, the back key and pause, run against the stub channel SDK and a local GameServer. Each
 * test builds MainActivity through start and drives the bridge by calling the WebView client's
 * shouldOverrideUrlLoading with the app's bridge scheme. Stub SDK answers are posted to the paused
 * main looper, so a test must call idle or await before it can see their effects; await also
 * sleeps, which lets the server's reply arrive. Statics are shared across tests (User,
 * Extend.channelType, GameServer.posted, Platform's notifiers), and setUp resets only the server
 * and User's uid and token.
 */
package com.tencent.tmgp.qldqlmol;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qulefrxmtduc.Extend;
import com.qulefrxmtduc.Platform;
import com.qulefrxmtduc.User;
import com.qulefrxmtduc.entity.UserInfo;
import com.qulefrxmtduc.notifier.PayNotifier;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The page MainActivity loads once the SDK is initialised; it is loaded again after a logout.
     */
    private static final String START_URL = "http://center.game.example/login/zwH5bridge";
    /**
     * Prefix of the game page loaded after a passed server check. The app appends openid, wzzgplat
     * and frgame_operation; for example, channel 5 and uid u7 give
     * openid=5__u7&wzzgplat=plat5&frgame_operation=fiveaddseven.
     */
    private static final String GAME_URL = "http://center.game.example/index/quxuan?";
    /**
     * Compared exactly, in this order, with the permissions MainActivity asks for.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Shared role fields for report and pay. The name and ID arrive percent-encoded, so the report
     * test can check that the app decodes them; for example, r%2B1%25 must reach the SDK as r+1%.
     */
    private static final String ROLE = "&serverID=1&serverName=S1&gameRoleName=%E5%8B%87%E8%80%85&gameRoleID=r%2B1%25"
            + "&gameRoleBalance=0&vipLevel=1&gameRoleLevel=10&partyName=p&partyId=1&gameRoleGender=m&gameRolePower=100"
            + "&partyRoleId=0&partyRoleName=none&professionId=1&profession=mage&friendlist=none";
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws IOException {
        // Each test gets a new server on a fresh ephemeral port, with the proxy properties pointed
        // at it; tearDown stops it.
        server = GameServer.start();
        // Default account that the stub login returns; tests that need another account set it
        // before signing in.
        User.uid = "u1";
        User.token = "t1";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Permissions must be granted before setup, because MainActivity checks them while it is
     * created and would otherwise ask for them.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Puts the query after fuc= in the bridge URL, so "pay&goodsID=g1" gives method pay and a
     * goodsID parameter. Returns whether the client took the URL.
     */
    private boolean bridge(String query) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "feifan://webview?fuc=" + query);
    }

    /**
     * Robolectric records every loadUrl, so this also returns javascript: URLs the app injects.
     */
    private String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs only tasks already due, such as stub SDK answers; delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's tasks until done holds, for five seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds costs no wait; 100
        // rounds of 50 ms give the five seconds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The channel is set before start so MainActivity reads it. Calling this a second time
     * replaces controller, activity and webView with a new activity.
     */
    private void signIn(int channel) throws InterruptedException {
        Extend.channelType = channel;
        start(true);
        bridge("startlogin");
        await(() -> url().startsWith(GAME_URL));
    }

    /**
     * Keeps only the messages, in the order they were logged. The stub SDK logs under the tags
     * Sdk, User and Payment.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launchShowsWhiteSplashThenOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The stub splash sets a single View as the content, coloured from getBackgroundColor, so
        // this reads the app's colour.
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedPermissionsInitialiseSdkAndLoadStartUrl() {
        start(true);
        // The stub logs "init " plus the product code, so this proves init ran once with the app's
        // code.
        assertEquals(List.of("init YOUR_PRODUCT_CODE"), logs("Sdk"));
        assertEquals(START_URL, url());
    }

    @Test
    public void missingPermissionsAreAskedForOnceAndGrantedAnswerInitialisesSdk() {
        start(false);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(logs("Sdk").isEmpty());
        Object asked = shadowOf(activity).getLastRequestedPermission();
        // Neither an empty result, which Android gives for an interrupted request, nor a denial
        // asks again or starts the SDK: the same request stays the last one, and only the grant
        // produces the one init log.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[0]);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(1, logs("Sdk").size());
    }

    @Test
    public void bridgeRunsOnlyPublicMethodsFromGameHostTakesOnlyItsSchemeAndIsInjectedIntoFinishedPages() {
        start(true);
        // The bridge takes both calls, but neither one re-runs init; the unknown method has no
        // effect.
        assertTrue(bridge("initSuccess"));
        assertTrue(bridge("nosuchmethod&a=1"));
        assertEquals(1, logs("Sdk").size());
        // A plain http URL is not bridge-scheme, so it is left to the WebView.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, GAME_URL));
        // Once a page from another host is loaded, the bridge still takes the URL, but logout does
        // nothing and no exit dialog appears.
        webView.loadUrl("http://other.example/");
        assertTrue(bridge("logout"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // When a page finishes loading, the app injects a javascript: URL that defines
        // window.zwH5ridege.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
        assertTrue(url().startsWith("javascript:window.zwH5ridege = function(method, args = null)"));
    }

    @Test
    public void signInIsCheckedWithServerThenLoadsGameUrl() throws InterruptedException {
        User.uid = "u7";
        User.token = "t7";
        signIn(5);
        // The server records the form the app posted; it replies with msg "plat" plus the
        // channelid, which becomes wzzgplat in the game URL.
        assertEquals(Map.of("token", "t7", "uid", "u7", "channelid", "5"), GameServer.posted);
        assertEquals(GAME_URL + "openid=5__u7&wzzgplat=plat5&frgame_operation=fiveaddseven", url());
    }

    @Test
    public void rejectedSignInToastsServerMessageAndSignsInAgain() throws InterruptedException {
        // An empty token makes GameServer answer code 2; the app shows the server's message in a
        // toast and keeps the start page.
        User.token = "";
        start(true);
        bridge("startlogin");
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("token and uid are required", ShadowToast.getTextOfLatestToast());
        assertEquals(START_URL, url());
        // Restoring the token lets the following sign-in pass with no new startlogin call.
        User.token = "t1";
        await(() -> url().startsWith(GAME_URL));
    }

    @Test
    public void switchedAccountIsCheckedAndItsGameUrlLoaded() throws InterruptedException {
        Extend.channelType = 1;
        start(true);
        // Fires the stub's notifier as the SDK would after an account switch; the new account goes
        // through the same server check.
        Platform.getInstance().switchAccountNotifier.onSuccess(new UserInfo("u2", "t2"));
        await(() -> url().startsWith(GAME_URL + "openid=1__u2&"));
        assertEquals("t2", GameServer.posted.get("token"));
    }

    @Test
    public void reportSendsCreateTimeOnlyForNewRoleAndNothingWhenFieldMissing() {
        start(true);
        // The third report lacks friendlist, so only two reports reach the SDK. A new role keeps
        // its create time, and a role that is not new is sent with an empty roleCreateTime.
        bridge("report" + ROLE + "&isCreateRole=true&roleCreateTime=1700000000");
        bridge("report" + ROLE + "&isCreateRole=false&roleCreateTime=1700000000");
        bridge("report" + ROLE.replace("&friendlist=none", "") + "&isCreateRole=true&roleCreateTime=1");
        List<String> sent = logs("User");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).contains("gameRoleName=勇者, gameRoleID=r+1%"));
        assertTrue(sent.get(0).endsWith("roleCreateTime=1700000000} isCreateRole=true"));
        assertTrue(sent.get(1).endsWith("roleCreateTime=} isCreateRole=false"));
    }

    @Test
    public void payToastsPaidAndCancelledButNotUnpaid() throws InterruptedException {
        signIn(1);
        bridge("pay" + ROLE + "&goodsID=g1&goodsName=gem&cpOrderID=o1&count=1&amount=600&extrasParams=x");
        // The stub Payment answers onFailed, and that unpaid answer shows no toast.
        idle();
        assertTrue(logs("Payment").get(0).contains("cpOrderID=o1, count=1, amount=600"));
        assertEquals(0, ShadowToast.shownToastCount());
        PayNotifier sdk = Platform.getInstance().payNotifier;
        // Success and cancel, fired straight on the notifier, show their toasts at once without an
        // idle.
        sdk.onSuccess("o1", "g1", "gem");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        sdk.onCancel("g1");
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidOnChannel9ShowsNoToast() throws InterruptedException {
        signIn(9);
        // On channel 9, a paid answer shows no toast.
        Platform.getInstance().payNotifier.onSuccess("o1", "g1", "gem");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backKeyLogsSignedInUserOutAndSignsInAgain() throws InterruptedException {
        signIn(1);
        activity.onBackPressed();
        // runOneTask delivers the stub logout answer. The app then loads the start page, and a new
        // sign-in follows without a bridge call.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(START_URL, url());
        await(() -> url().startsWith(GAME_URL));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Checks that the latest dialog is the exit dialog and that its positive button finishes the
     * activity once the looper runs.
     */
    private void assertExitDialogFinishes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutShowsExitDialogWhenNotSignedInOrOnChannel9() throws InterruptedException {
        start(true);
        // When the user is not signed in, logout asks to quit.
        bridge("logout");
        assertExitDialogFinishes();
        signIn(9);
        // On channel 9, the back key asks to quit even when the user is signed in.
        activity.onBackPressed();
        assertExitDialogFinishes();
    }

    @Test
    public void pauseReloadsGameOnlyForChannel23() throws InterruptedException {
        signIn(23);
        // Pausing reloads the WebView only on channel 23. The second signIn builds a new WebView,
        // so its reload count starts at zero.
        controller.pause();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        signIn(1);
        controller.pause();
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }
}
