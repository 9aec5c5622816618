// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc.notifier;

import com.qulefrxmtduc.entity.UserInfo;

public interface LoginNotifier {
    void onSuccess(UserInfo user);
    void onFailed(String code, String msg);
    void onCancel();
}
