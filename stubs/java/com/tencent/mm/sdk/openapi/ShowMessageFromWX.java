// Stand-in for the WeChat SDK (not served): WeChat asks the app to show a message (type 4).
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {
    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 4;
        }
    }
}
