// Stand-in for Google Play services' auth (not served): hands out an OAuth token for a signed-in
// account, made from the account and the scope.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("no account");
        String raw = accountName + "|" + scope;
        return "ya29." + Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
