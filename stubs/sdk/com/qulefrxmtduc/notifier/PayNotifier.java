// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc.notifier;

public interface PayNotifier {
    void onSuccess(String orderID, String goodsID, String goodsName);
    void onFailed(String orderID, String goodsID, String goodsName);
    void onCancel(String goodsID);
}
