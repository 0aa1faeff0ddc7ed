// Stand-in for the NetEase UniSDK (not served): told the outcome of an order check.
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo orderInfo);
}
