/*
 * Keeps process-wide static state for deduplicating pushes by their senderId extra. queue holds
 * intents waiting to be handled; processed records every ID ever added and is only added to, so an
 * ID is handled once per process lifetime. The receiver calls wasProcessed and addMessageToQueue;
 * the intent service pops entries. Methods that touch these collections are synchronized on the
 * class.
 */
package de.d360.android.sdk.v2.push;

import android.content.Intent;
import android.os.Bundle;

import de.d360.android.sdk.v2.utils.D360Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessagesQueue {

  /**
   * Keyed by sender ID; a second intent with the same ID never reaches it, because
   * addMessageToQueue checks processed first.
   */
  private static Map<String, Intent> queue = new HashMap<String, Intent>();
  private static List<String> processed = new ArrayList<String>();

  /**
   * Checks processed rather than queue, so an ID popped earlier still can't be queued again.
   */
  public static synchronized void addMessageToQueue(Intent message) {
    String senderId = getSenderId(message);
    if (!processed.contains(senderId)) {
      queue.put(senderId, message);
      processed.add(senderId);
      D360Log.i("(MessagesQueue#addMessageToQueue()) Adding " + senderId);
    }
  }

  /**
   * Returns null when the ID isn't queued.
   */
  public static synchronized Intent popMessageFromQueue(String senderId) {
    Intent message = null;
    if (queue.containsKey(senderId)) {
      message = queue.get(senderId);
      queue.remove(senderId);
      D360Log.i("(MessagesQueue#popMessageFromQueue()) Popping " + senderId);
    }
    return message;
  }

  /**
   * Takes the first entry in HashMap iteration order, not arrival order; returns null on an empty
   * queue or if an exception is caught before the entry is read.
   */
  public static synchronized Intent popNextMessageFromQueue() {
    Intent message = null;
    try {
      if (!queue.isEmpty()) {
        Iterator<Map.Entry<String, Intent>> iterator = queue.entrySet().iterator();
        Map.Entry<String, Intent> entry = null;
        String senderId = null;
        if (iterator.hasNext()) {
          entry = iterator.next();
          // A message without a sender ID is stored under the null key and is popped like any
          // other, so it never blocks the ones behind it.
          if (entry != null) {
            senderId = entry.getKey();
          }
        }

        if (entry != null) {
          message = entry.getValue();
          queue.remove(senderId);
          D360Log.i("(MessagesQueue#popNextMessageFromQueue()) Popping " + senderId);
        }
      }
    } catch (Exception e) {
      D360Log.e("(MessagesQueue#popNextMessageFromQueue()) Exception catched: " + e.getMessage());
    }

    return message;
  }


  /**
   * These read string extras and return null when the intent is null, extras are empty or the key
   * is missing.
   */
  public static String getSenderId(Intent intent) {
    return getFieldValue(intent, "senderId");
  }

  public static String getVersion(Intent intent) {
    return getFieldValue(intent, "version");
  }

  /**
   * Accepts "true" in any case, so "TRUE" counts but "1" does not.
   */
  public static boolean isD360Push(Intent intent) {
    String value = getFieldValue(intent, "d360");
    boolean is360 = false;
    if (value != null && value.equalsIgnoreCase("true")) {
      is360 = true;
    }
    return is360;
  }

  private static String getFieldValue(Intent intent, String name) {
    Bundle extras = null;
    String value = null;
    if (intent != null) {
      extras = intent.getExtras();
    }
    if (extras != null && !extras.isEmpty()) {
      if (extras.containsKey(name)) {
        value = extras.getString(name);
      }
    }
    return value;
  }

  /**
   * A push without a senderId gives null; once such a push has been added, every later one without
   * the extra counts as processed.
   */
  public static synchronized boolean wasProcessed(Intent intent) {
    String senderId = getSenderId(intent);
    return processed.contains(senderId);
  }
}
