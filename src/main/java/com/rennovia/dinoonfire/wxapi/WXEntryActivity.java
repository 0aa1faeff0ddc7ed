/*
 * Receives WeChat callbacks for this app. Each launch or new intent goes to the WeChat API object,
 * which calls back onReq for requests coming from WeChat and onResp for the result of a share. The
 * API object lives in a static field created in onCreate, so onNewIntent relies on onCreate having
 * run first. A successful share is reported to native code in the cocos2djs library, which the
 * static block loads before the native method can be called.
 */
package com.rennovia.dinoonfire.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  // IWXAPI 是第三方app和微信通信的openapi接口
  private static IWXAPI wxApi;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // 通过WXAPIFactory工厂，获取IWXAPI的实例
      wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

      // Passing the launching intent here is what triggers the onReq or onResp callback below.
      wxApi.handleIntent(getIntent(), this);

  }

  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      // setIntent keeps getIntent() pointing at the latest intent when this activity is reused.
      setIntent(intent);
      wxApi.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
      switch (req.getType()) {
          // get message from WeChat
          case 3:
              goToGetMsg();
              break;
          // show message from WeChat
          case 4:
              goToShowMsg((ShowMessageFromWX.Req) req);
              break;
          default:
              break;
      }
  }

  @Override
  public void onResp(BaseResp resp) {
      switch (resp.errCode) {
      case 0:
          Toast.makeText(this, "分享成功了", Toast.LENGTH_LONG).show();
          // Only a zero error code reaches native code; cancel and failure just show a toast.
          WeiXinSharedSuccess(true);
          break;
      case -2:
          Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
          break;
      case -4:
          Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
          break;
        default:
            Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
    }

      // Every response, whatever its code, closes this activity.
      finish();
  }



  private void goToGetMsg() {
      Log.v("hujing", "getMsg from wx ...");
  }

  private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        Log.v("hujing", "show msg from wx ...");
  }

  public static native void WeiXinSharedSuccess(boolean sharedSuccess);

  static {
      System.loadLibrary("cocos2djs");
  }

}
