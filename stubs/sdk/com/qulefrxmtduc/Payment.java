// Stand-in for the channel SDK, which no registry serves: only what the app calls.
// It answers unpaid.
package com.qulefrxmtduc;

import android.app.Activity;
import android.util.Log;

import com.qulefrxmtduc.entity.GameRoleInfo;
import com.qulefrxmtduc.entity.OrderInfo;

import java.util.Map;

public class Payment {
    private static final Payment INSTANCE = new Payment();

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        Log.i("Payment", "pay " + order.fields + " " + role.fields);
        Map<String, String> fields = order.fields;
        Sdk.answer(() -> Platform.getInstance().payNotifier.onFailed(
                fields.get("cpOrderID"), fields.get("goodsID"), fields.get("goodsName")));
    }
}
