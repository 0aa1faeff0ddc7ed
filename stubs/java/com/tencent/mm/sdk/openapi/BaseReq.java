// Stand-in for the WeChat SDK (not served): a request from WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public abstract int getType();
}
