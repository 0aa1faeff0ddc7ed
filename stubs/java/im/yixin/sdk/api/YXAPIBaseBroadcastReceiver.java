// Stand-in for the Yixin SDK (not served): on the Yixin app's start broadcast it registers the
// app id that the subclass gives (logged under "YixinSdk") and hands the message on.
package im.yixin.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import im.yixin.sdk.channel.YXMessageProtocol;

public abstract class YXAPIBaseBroadcastReceiver extends BroadcastReceiver {
    protected abstract String getAppId();

    protected abstract void onAfterYixinStart(YXMessageProtocol protocol);

    @Override
    public final void onReceive(Context context, Intent intent) {
        YXMessageProtocol protocol = new YXMessageProtocol(intent);
        Log.i("YixinSdk", "registerApp " + getAppId() + " for " + protocol);
        onAfterYixinStart(protocol);
    }
}
