/*
 * Declares an empty public class with no fields or methods.
 */
package de.d360.android.sdk.v2.sdk.notification;

public class NotificationHandler {
}
