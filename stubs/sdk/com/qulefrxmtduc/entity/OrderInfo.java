// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderInfo {
    public final Map<String, String> fields = new LinkedHashMap<>();

    public void setGoodsID(String value) {
        fields.put("goodsID", value);
    }

    public void setGoodsName(String value) {
        fields.put("goodsName", value);
    }

    public void setCpOrderID(String value) {
        fields.put("cpOrderID", value);
    }

    public void setExtrasParams(String value) {
        fields.put("extrasParams", value);
    }

    public void setCount(int count) {
        fields.put("count", String.valueOf(count));
    }

    public void setAmount(int amount) {
        fields.put("amount", String.valueOf(amount));
    }
}
