// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc.notifier;

public interface InitNotifier {
    void onSuccess();
    void onFailed(String code, String msg);
}
