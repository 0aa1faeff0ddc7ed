/*
 * Broadcast receiver that supplies the app id for Yixin registration and does nothing once Yixin
 * starts.
 */
package com.rennovia.dinoonfire.yxapi;

import im.yixin.sdk.api.YXAPIBaseBroadcastReceiver;
import im.yixin.sdk.channel.YXMessageProtocol;

public class AppRegister extends YXAPIBaseBroadcastReceiver
{
    @Override
    protected String getAppId() {
        return "YOUR_YIXIN_APP_ID";
    }

    @Override
    protected void onAfterYixinStart(YXMessageProtocol protocol) {
    }
}
