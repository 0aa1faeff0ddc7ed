// Stand-in for the NetEase UniSDK (not served): told when the pause view is left.
package com.netease.ntunisdk.base;

public interface OnContinueListener {
    void continueDone();
}
