// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc;

import android.app.Activity;
import android.util.Log;

import com.qulefrxmtduc.entity.GameRoleInfo;
import com.qulefrxmtduc.entity.UserInfo;

public class User {
    private static final User INSTANCE = new User();
    /** The stand-in's signed-in account. */
    public static String uid = "guest";
    public static String token = "guest-token";

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        Sdk.answer(() -> Platform.getInstance().loginNotifier.onSuccess(new UserInfo(uid, token)));
    }

    public void logout(Activity activity) {
        Sdk.answer(() -> Platform.getInstance().logoutNotifier.onSuccess());
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo role, boolean isCreateRole) {
        Log.i("User", "setGameRoleInfo " + role.fields + " isCreateRole=" + isCreateRole);
    }
}
