package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Puts a Facebook token into the SDK's own token cache, as on a device that signed in to Facebook
 * before, so that a session opens without the (unreachable) login UI. The SDK reads its cache
 * through the first context it saw in this process, which under Robolectric may belong to an
 * earlier test's application.
 */
public class TokenCache {

    public static void put(Context context, String token) {
        Bundle cache = new Bundle();
        TokenCachingStrategy.putToken(cache, token);
        TokenCachingStrategy.putExpirationMilliseconds(cache, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putLastRefreshMilliseconds(cache, System.currentTimeMillis());
        TokenCachingStrategy.putSource(cache, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        TokenCachingStrategy.putPermissions(cache, Arrays.asList("public_profile", "user_friends", "email"));
        Context sdkContext = Session.getStaticContext();
        new SharedPreferencesTokenCachingStrategy(sdkContext != null ? sdkContext : context).save(cache);
    }
}
