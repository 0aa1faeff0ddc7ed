// Stand-in for the NetEase UniSDK (not served): an order and the products registered for sale.
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class OrderInfo {
    public static final int OS_NOT_PAY = 0;
    public static final int OS_SDK_CHECK_ERROR = 3;

    static final Map<String, String> products = new HashMap<String, String>();

    private final String productId;
    private int orderStatus = OS_NOT_PAY;

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public static void regProduct(String productId, String productName, float price, int quantifier) {
        products.put(productId, productName + " x" + quantifier + " @ " + price);
    }

    public String getProductId() {
        return productId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    @Override
    public String toString() {
        return "OrderInfo{" + productId + ", status=" + orderStatus + "}";
    }
}
