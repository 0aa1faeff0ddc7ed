/*
 * Connects the app to Google Play Games services and unlocks achievements through one shared
 * GoogleApiClient. init stores the activity, makes this object the static instance, builds the
 * client with the Plus and Games APIs and scopes, and starts connecting; the static unlock depends
 * on that state. When connecting fails, onConnectionFailed starts a sign-in resolution under
 * request code RC_SIGN_IN. The activity has to forward its results to onActivityResult, which
 * connects again on success.
 */
package com.netease.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.rennovia.dinoonfire.R;

public class GPGUtil implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static so that the static unlock can reach it; it is null until init runs, and each init
     * call replaces it.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static GPGUtil m_self;
    private Activity m_act;
    private static final String TAG = "GooglePlayGame";
    private static final int RC_SIGN_IN = 9001;
    /**
     * Set while a sign-in resolution is in progress, and cleared only when onActivityResult
     * receives RC_SIGN_IN.
     */
    private boolean mResolvingConnectionFailure = false;

    public static GPGUtil getInstance() {
        return m_self;
    }

    public void init(Activity act) {
        this.m_act = act;
        m_self = this;
        mGoogleApiClient = new GoogleApiClient.Builder(act, this, this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
        GPGConnect();
    }

    protected void GPGConnect() {
        mGoogleApiClient.connect();
    }

    protected void GPGDisconnect() {
        mGoogleApiClient.disconnect();
    }

    /**
     * If the client is not connected, this unlock is dropped and only a new connect is started
     * through m_self, so init must have run first.
     */
    public static void unlock(String idstr) {
        Log.e(TAG, "unlock achievement -> " + idstr);
        if (mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(mGoogleApiClient, idstr);
        } else {
            Log.e(TAG, "GooglePlayGame is not connected.");
            m_self.GPGConnect();
        }
    }

    public boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            this.mResolvingConnectionFailure = false;
            // RESULT_OK means sign-in finished, so connect again. RC_SIGN_IN returns true either
            // way, so the caller can skip its own handling.
            if (responseCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                BaseGameUtils.showActivityResultError(this.m_act, requestCode, responseCode, R.string.signin_other_error);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected() called. Sign in successful!");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed() called, result: " + result);
        if (this.mResolvingConnectionFailure) {
            Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
        } else {
            // Stores whether a resolution was started; while it is true, later failures are
            // ignored until the sign-in result comes back.
            this.mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this.m_act, mGoogleApiClient, result, RC_SIGN_IN, this.m_act.getString(R.string.signin_other_error));
        }
    }
}
