// Stand-in for the NetEase UniSDK (not served): told when the exit view is confirmed.
package com.netease.ntunisdk.base;

public interface OnExitListener {
    void exitDone();
}
