// Stand-in for Google+ (not served): a client whose connect signs in the one local test account
// on the main thread; clearDefaultAccount forgets it.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {
    public static final String TEST_ACCOUNT = "player@device.example";

    public static class Builder {
        private final PlusClient client;

        /**
         * The context is ignored, and so are the actions and scopes set below.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            client = new PlusClient(callbacks, listener);
        }

        public Builder setActions(String... actions) {
            return this;
        }

        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return client;
        }
    }

    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected;
    private String accountName;

    private PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        this.callbacks = callbacks;
        this.failedListener = listener;
    }

    @Override
    public void connect() {
        // Always signs in TEST_ACCOUNT and never calls the failed listener, unlike Google+, which
        // can fail or ask for an account.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) return;
                connected = true;
                accountName = TEST_ACCOUNT;
                if (callbacks != null) callbacks.onConnected(new Bundle());
            }
        });
    }

    @Override
    public void disconnect() {
        if (connected && callbacks != null) callbacks.onDisconnected();
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public String getAccountName() {
        if (!connected) throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        return accountName;
    }

    public void clearDefaultAccount() {
        accountName = null;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
        if (callbacks == c) callbacks = null;
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
        if (failedListener == l) failedListener = null;
    }
}
