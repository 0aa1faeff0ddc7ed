// Stand-in for the WeChat SDK (not served): WeChat's answer to a share.
package com.tencent.mm.sdk.openapi;

public class BaseResp {
    public int errCode;
    public String errStr;
}
