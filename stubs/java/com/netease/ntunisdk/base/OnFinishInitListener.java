// Stand-in for the NetEase UniSDK (not served): told when init ends; 0 is success.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
