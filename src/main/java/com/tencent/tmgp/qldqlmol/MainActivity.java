/*
 * Hosts the game's web pages in a WebView and ties them to the Sdk singleton for login, role
 * reporting, payment and exit. onCreate initializes the Sdk once phone-state and storage
 * permissions are granted, loads START_URL and injects a JavaScript helper that turns page calls
 * into feifan URLs, which the WebViewClient maps by reflection onto the public instance methods
 * below. A successful Sdk login or account switch is checked against CHECK_LOGIN_URL on a worker
 * thread; on success mUserInfo is filled and a LOGINGAME message on mHandler makes login() load
 * GAME_URL with those values. mUserInfo is the shared session state read by logout, the pay
 * callbacks and onPause.
 */
package com.tencent.tmgp.qldqlmol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qulefrxmtduc.Extend;
import com.qulefrxmtduc.Payment;
import com.qulefrxmtduc.Platform;
import com.qulefrxmtduc.Sdk;
import com.qulefrxmtduc.User;
import com.qulefrxmtduc.entity.GameRoleInfo;
import com.qulefrxmtduc.entity.OrderInfo;
import com.qulefrxmtduc.entity.UserInfo;
import com.qulefrxmtduc.notifier.ExitNotifier;
import com.qulefrxmtduc.notifier.InitNotifier;
import com.qulefrxmtduc.notifier.LoginNotifier;
import com.qulefrxmtduc.notifier.LogoutNotifier;
import com.qulefrxmtduc.notifier.PayNotifier;
import com.qulefrxmtduc.notifier.SwitchAccountNotifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView mWebView = null;
    /**
     * Lets the anonymous listeners and the reflection bridge call instance methods on this
     * activity without writing MainActivity.this.
     */
    private MainActivity mActivity = this;

    private String GAME_URL = "http://center.game.example/index/quxuan?";
    private String START_URL = "http://center.game.example/login/zwH5bridge";
    private String CHECK_LOGIN_URL = "http://center.game.example:81/fiveaddseven/checkuser.php";



    /**
     * Holds "platform_id", "openid" and "channel", all three put together only by a successful
     * userloginCheck, and emptied on logout or on a cancelled login, so an empty map means no game
     * session.
     */
    private Map<String, String> mUserInfo = new HashMap<>();
    /**
     * Set at the start of onCreate and used by every lifecycle forwarder below.
     */
    Sdk mSdk = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSdk = Sdk.getInstance();
        try {
            // Init runs at once only when both permissions are already granted; otherwise it waits
            // for onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initSuccess();
            } else {
                getPermission();
            }
        } catch (Exception e) {
            // If the permission check itself throws, the same request as getPermission is sent
            // directly.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // Forwarded regardless of whether init has run yet, because init may be deferred until the
        // permission result arrives.
        mSdk.onCreate(this);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);

                // feifan://webview?fuc=<method>&... from a page of the game's host calls the named public method declared by this activity
                if (uri.getScheme().equals("feifan")) {
                    // Methods are invoked only while the page shown is on the same host as
                    // START_URL; on any other host the URL is still swallowed by the return true
                    // below.
                    if (uri.getAuthority().equals("webview") && Uri.parse(START_URL).getHost().equals(Uri.parse(view.getUrl()).getHost())) {
                        String fuc = uri.getQueryParameter("fuc");
                        Set<String> names = uri.getQueryParameterNames();
                        Iterator<String> it = names.iterator();
                        JSONObject json = new JSONObject();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (!key.equals("fuc")) {
                                try {
                                    json.put(key, uri.getQueryParameter(key).trim());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                        try {
                            // The parameter count picks the signature: any extra parameter means a
                            // method taking a JSONObject, none means a no-argument method such as
                            // login, startlogin or logout.
                            if (json.length() > 0) {
                                Method method = findBridgeMethod(fuc, JSONObject.class);
                                method.invoke(mActivity, json);
                            } else {
                                Method method = findBridgeMethod(fuc);
                                method.invoke(mActivity);
                            }

                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                    // feifan URLs are never loaded by the WebView, whether or not a method ran.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Re-injected after every page load because each navigation discards window
                // globals; window.zwH5ridege(method, args) appends each args entry unencoded to a
                // feifan URL and navigates to it, which lands in shouldOverrideUrlLoading above.
                view.loadUrl("javascript:window.zwH5ridege = function(method, args = null){" +
                        "var url = 'feifan://webview?fuc=' + method; " +
                        "if (args) { for( var key in args){ url += '&' + key+'='+args[key]; }} ;" +
                        "document.location = url;" +
                        "console.log(window.zwH5ridege);" +
                        "}");
            }
        });
        mWebView.loadUrl(START_URL);
    }

    /**
     * Only methods declared directly on MainActivity with exactly these parameter types are found;
     * inherited, non-public or static ones are rejected as if missing, so the page can reach only
     * public instance methods such as report, pay and login.
     */
    private static Method findBridgeMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = MainActivity.class.getDeclaredMethod(name, parameterTypes);
        if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(name);
        }
        return method;
    }

    private void initSuccess() {
        // Notifiers are registered before init so that callbacks raised during or after init are
        // delivered.
        initQkNotifiers();
        Sdk.getInstance().init(this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
    }

    private void getPermission() {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is examined, so READ_PHONE_STATE granted with storage denied still
        // initializes; a denial with a rationale available asks again, while a permanent denial
        // leaves the Sdk uninitialized.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initSuccess();
        } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            getPermission();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the activity directly; it goes through logout's session and
        // exit handling.
        logout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSdk.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mSdk.onRestart(this);
    }

    @Override
    protected void onPause() {
        mSdk.onPause(this);

        // The isEmpty check comes first because "channel" exists only in a filled session; with
        // channel "23" the page is reloaded every time the activity pauses.
        if (!mUserInfo.isEmpty() && mUserInfo.get("channel").equals("23") ) {
            mWebView.reload();

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSdk.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSdk.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSdk.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mSdk.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    private void initQkNotifiers() {

        // Each setter returns the Platform, so all notifiers are registered in one chained
        // expression.
        Platform.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(String code, String msg) {
            }
        }).setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(final UserInfo user) {
                // A login is not trusted until the server check in userloginCheck passes; a failed
                // login reopens the login prompt and a cancel clears the session.
                if (user!=null) {
                    mActivity.userloginCheck(user);
                }

            }

            @Override
            public void onFailed(String code, String msg) {
                User.getInstance().login(mActivity);
            }

            @Override
            public void onCancel() {
                mUserInfo.clear();
            }
        }).setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                // After the Sdk logout started by logout(), the start page is reloaded and the
                // login prompt reopened, so logging out leads straight back into the login flow.
                mWebView.loadUrl(START_URL);
                User.getInstance().login(mActivity);
            }

            @Override
            public void onFailed(String code, String msg) {
            }
        }).setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(final UserInfo user) {
                if(user!=null) {
                    mActivity.userloginCheck(user);
                }

            }

            @Override
            public void onFailed(String code, String msg) {

            }

            @Override
            public void onCancel() {

            }
        }).setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String orderID, String goodsID, String goodsName) {
                // The success toast is suppressed only for channel "9".
                if (!mUserInfo.get("channel").equals("9")) {
                    Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String orderID, String goodsID, String goodsName) {

            }

            @Override
            public void onCancel(String goodsID) {
                Toast.makeText(mActivity, "取消支付", Toast.LENGTH_SHORT).show();
            }
        }).setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                // The only place the activity finishes itself, reached through Sdk exit from
                // logout.
                finish();
            }

            @Override
            public void onFailed(String code, String msg) {

            }
        });
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and login()
     * touches the WebView from the UI thread even when posted by the worker in userloginCheck.
     */
    final static public int LOGINGAME = 200;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case LOGINGAME:
                    mActivity.login();
                    break;

                default:
                    break;
            }


            return true;
        }
    });

    public void login() {

        // With channel 5, uid 42 and server msg "p1", this appends
        // openid=5__42&wzzgplat=p1&frgame_operation=fiveaddseven; values are concatenated without
        // URL encoding.
        String url = GAME_URL + "openid=" + mUserInfo.get("openid") + "&wzzgplat=" + mUserInfo.get("platform_id") + "&frgame_operation=fiveaddseven";

        mWebView.loadUrl(url);

    }

    /**
     * Every role key is required: a missing one throws JSONException, which is logged and nothing
     * is reported. isCreateRole is true only for the string "true" in any case, and roleCreateTime
     * is read only for a new role, otherwise sent empty.
     */
    public void report(JSONObject data) {
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        try {
            gameRoleInfo.setServerID(data.getString("serverID"));
            gameRoleInfo.setServerName(data.getString("serverName"));
            gameRoleInfo.setGameRoleName(data.getString("gameRoleName"));
            gameRoleInfo.setGameRoleID(data.getString("gameRoleID"));
            gameRoleInfo.setGameBalance(data.getString("gameRoleBalance"));
            gameRoleInfo.setVipLevel(data.getString("vipLevel"));
            gameRoleInfo.setGameUserLevel(data.getString("gameRoleLevel"));
            gameRoleInfo.setPartyName(data.getString("partyName"));
            gameRoleInfo.setPartyId(data.getString("partyId"));
            gameRoleInfo.setGameRoleGender(data.getString("gameRoleGender"));
            gameRoleInfo.setGameRolePower(data.getString("gameRolePower"));
            gameRoleInfo.setPartyRoleId(data.getString("partyRoleId"));
            gameRoleInfo.setPartyRoleName(data.getString("partyRoleName"));
            gameRoleInfo.setProfessionId(data.getString("professionId"));
            gameRoleInfo.setProfession(data.getString("profession"));
            gameRoleInfo.setFriendlist(data.getString("friendlist"));

            boolean isNewRole = Boolean.parseBoolean(data.getString("isCreateRole"));
            if (isNewRole) {
                gameRoleInfo.setRoleCreateTime(data.getString("roleCreateTime"));
            } else {
                gameRoleInfo.setRoleCreateTime("");
            }
            User.getInstance().setGameRoleInfo(mActivity, gameRoleInfo, isNewRole);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the same role fields as report plus the order fields; count and amount must be decimal
     * integer strings, and the outcome arrives through the PayNotifier registered in
     * initQkNotifiers.
     */
    public void pay(JSONObject data) {
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        OrderInfo orderInfo = new OrderInfo();
        try {
            gameRoleInfo.setServerID(data.getString("serverID"));
            gameRoleInfo.setServerName(data.getString("serverName"));
            gameRoleInfo.setGameRoleName(data.getString("gameRoleName"));
            gameRoleInfo.setGameRoleID(data.getString("gameRoleID"));
            gameRoleInfo.setGameUserLevel(data.getString("gameRoleLevel"));
            gameRoleInfo.setVipLevel(data.getString("vipLevel"));
            gameRoleInfo.setGameBalance(data.getString("gameRoleBalance"));
            gameRoleInfo.setPartyName(data.getString("partyName"));
            gameRoleInfo.setPartyId(data.getString("partyId"));
            gameRoleInfo.setGameRoleGender(data.getString("gameRoleGender"));
            gameRoleInfo.setGameRolePower(data.getString("gameRolePower"));
            gameRoleInfo.setPartyRoleId(data.getString("partyRoleId"));
            gameRoleInfo.setPartyRoleName(data.getString("partyRoleName"));
            gameRoleInfo.setProfessionId(data.getString("professionId"));
            gameRoleInfo.setProfession(data.getString("profession"));
            gameRoleInfo.setFriendlist(data.getString("friendlist"));

            orderInfo.setGoodsID(data.getString("goodsID"));
            orderInfo.setGoodsName(data.getString("goodsName"));
            orderInfo.setCpOrderID(data.getString("cpOrderID"));
            orderInfo.setCount(Integer.parseInt(data.getString("count")));
            orderInfo.setAmount(Integer.parseInt(data.getString("amount")));
            orderInfo.setExtrasParams(data.getString("extrasParams"));

            Payment.getInstance().pay(mActivity, orderInfo, gameRoleInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * The result comes back through the LoginNotifier, which starts userloginCheck.
     */
    public void startlogin() {
        User.getInstance().login(mActivity);
    }
    public void logout() {
        // "9".equals tolerates a missing channel in an empty session. Outside channel "9", an
        // active session is cleared and the Sdk logged out (the LogoutNotifier then reopens
        // login), and only without a session is exit offered; channel "9" always goes straight to
        // exit.
        if (!"9".equals(mUserInfo.get("channel"))) {
            if (!mUserInfo.isEmpty()) {
                mUserInfo.clear();
                User.getInstance().logout(mActivity);

            } else {
                // 如果有退出插件，就显示插件的
                if (Platform.getInstance().isShowExitDialog()) {
                    Sdk.getInstance().exit(this);
                } else {
                    // Fallback confirmation when the platform shows no exit dialog of its own;
                    // confirming calls Sdk exit, whose success notifier finishes the activity.
                    new AlertDialog.Builder(this)
                            .setTitle("退出")
                            .setMessage("是否退出游戏?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Sdk.getInstance().exit(mActivity);
                                }
                            })
                            .setNegativeButton("取消", null).show();
                }
            }

        } else {
            // 如果有退出插件，就显示插件的
            if (Platform.getInstance().isShowExitDialog()) {
                Sdk.getInstance().exit(this);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("退出")
                        .setMessage("是否退出游戏?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Sdk.getInstance().exit(mActivity);
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        }

    }

    /**
     * Sends the Sdk token, uid and channel type to CHECK_LOGIN_URL on a new thread so the network
     * call stays off the main thread.
     */
    private void userloginCheck(final UserInfo userInfo) {


        final Map<String, String> params = new HashMap<>();
        params.put("token", userInfo.getToken());
        params.put("uid", userInfo.getUID());
        // The channel type serves three roles: the request's channelid, the openid prefix and the
        // stored session channel.
        final String pf_channel = String.valueOf(Extend.getInstance().getChannelType());
        params.put("channelid", pf_channel);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply must be a JSON object with string fields "code" and "msg";
                    // malformed JSON is logged and the user is left with no session.
                    String httpResults = Request.submitPostData(CHECK_LOGIN_URL, params, "utf8");
                    JSONObject results = new JSONObject(httpResults);
                    int statusCode = Integer.parseInt(results.getString("code"));
                    // Code 1 stores the session, with msg as platform_id, and hands off to the
                    // main thread through mHandler, because the WebView must not be used from this
                    // thread.
                    if (statusCode == 1) {
                        mUserInfo.put("platform_id", results.getString("msg"));
                        mUserInfo.put("openid", pf_channel + "__" + userInfo.getUID());
                        mUserInfo.put("channel", pf_channel);
                        Message msg = new Message();
                        msg.what = LOGINGAME;
                        mHandler.sendMessage(msg);
                    } else {
                        // Any other code needs a Looper so this worker thread can show a Toast and
                        // open the Sdk login; code 2 also shows the server's msg, and Looper.loop
                        // then keeps the thread running to service them.
                        Looper.prepare();
                        if (statusCode==2) {
                            Toast.makeText(mActivity, results.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                        User.getInstance().login(mActivity);
                        Looper.loop();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
