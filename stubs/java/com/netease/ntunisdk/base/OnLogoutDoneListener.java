// Stand-in for the NetEase UniSDK (not served): told when a logout ends; 0 is success.
package com.netease.ntunisdk.base;

public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
