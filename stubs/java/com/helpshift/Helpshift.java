// Stand-in for the Helpshift 3.x support SDK (its 3.x API is not served). Support is a service:
// here each screen is a plain dialog over the activity in front, and a push is a notification.
package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public class Helpshift {
    public enum HS_RATE_ALERT { SUCCESS, FEEDBACK, CLOSE, FAIL }

    private static String installedApp;
    private static Application watched;
    private static Activity front;

    /**
     * Helpshift uses the API key to reach its service; this stub ignores it and keeps only
     * appId@domain for the FAQ text. It registers activity tracking once per application.
     */
    public static void install(Application application, String apiKey, String domain, String appId) {
        installedApp = appId + "@" + domain;
        Log.i("Helpshift", "install " + installedApp);
        if (watched == application) return;
        watched = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { front = activity; }
            public void onActivityPaused(Activity activity) { if (front == activity) front = null; }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static void showConversation(Activity activity) {
        show(activity, "Conversation", "How can we help you?");
    }

    /**
     * Of the config map only hs-custom-metadata is read, shown as key: value lines in the dialog;
     * the other options Helpshift accepts in this map have no effect here.
     */
    public static void showConversation(Activity activity, Map config) {
        StringBuilder text = new StringBuilder("How can we help you?");
        Object meta = config.get("hs-custom-metadata");
        if (meta instanceof Map) {
            for (Object e : ((Map) meta).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                Object v = entry.getValue();
                text.append('\n').append(entry.getKey()).append(": ")
                        .append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
            }
        }
        show(activity, "Conversation", text.toString());
    }

    public static void showFAQs(Activity activity) {
        show(activity, "FAQs", "Frequently asked questions of " + installedApp);
    }

    public static void showAlertToRateApp(final String url, final HSAlertToRateAppListener listener) {
        if (front == null || url == null || url.trim().isEmpty()) {
            listener.onAction(HS_RATE_ALERT.FAIL);
            return;
        }
        final Activity activity = front;
        new AlertDialog.Builder(activity).setTitle("Rate this app")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        listener.onAction(HS_RATE_ALERT.SUCCESS);
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        showConversation(activity);
                        listener.onAction(HS_RATE_ALERT.FEEDBACK);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        listener.onAction(HS_RATE_ALERT.CLOSE);
                    }
                }).show();
    }

    /**
     * Nothing is sent to a support service: every call posts a local notification under tag
     * helpshift and id 1, so a later one replaces the earlier.
     */
    public static void handlePush(Context context, Intent intent) {
        String alert = intent.getStringExtra("alert");
        Notification n = new Notification.Builder(context).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Support").setContentText(alert != null ? alert : "New message").build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("helpshift", 1, n);
    }

    private static void show(Activity activity, String title, String text) {
        if (installedApp == null) throw new IllegalStateException("Helpshift.install() was not called");
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }
}
