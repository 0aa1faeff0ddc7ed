// Stand-in for the NetEase UniSDK (not served): told when a login ends; 0 is success.
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    void loginDone(int code);
}
