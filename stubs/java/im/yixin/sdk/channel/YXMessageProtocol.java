// Stand-in for the Yixin SDK (not served): what the Yixin app sent, read from its broadcast.
package im.yixin.sdk.channel;

import android.content.Intent;

public class YXMessageProtocol {
    private final String command;
    private final String appPackage;

    public YXMessageProtocol(Intent intent) {
        command = intent.getAction();
        appPackage = intent.getStringExtra("yixin_app_package");
    }

    @Override
    public String toString() {
        return command + " from " + appPackage;
    }
}
