// Stand-in for the WeChat SDK (not served). handleIntent reads what WeChat sent in the intent:
// "_wxapi_command_type" 3 or 4 is a request (get or show a message), any other command is the
// response to a share, with its code in "_wxapi_baseresp_errcode".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                final int command = intent == null ? 0 : intent.getIntExtra("_wxapi_command_type", 0);
                if (command == 0) return false;
                if (command == 3 || command == 4) {
                    handler.onReq(command == 4 ? new ShowMessageFromWX.Req() : new BaseReq() {
                        @Override
                        public int getType() {
                            return command;
                        }
                    });
                } else {
                    BaseResp resp = new BaseResp();
                    resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
                    resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
                    handler.onResp(resp);
                }
                return true;
            }
        };
    }
}
