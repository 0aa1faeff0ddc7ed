/*
 * Applies an updateClientConfig action for business sessions. From its "params" object it stores a
 * positive session length in seconds and a list of event names that prolong a session, both in the
 * SDK's shared preferences. If params are missing, the stored settings stay as they were.
 */
package de.d360.android.sdk.v2.parsers;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSessionParser extends AbstractActionParser {

   private JSONObject action = null;

   public ConfigSessionParser(JSONObject action) {
      this.action = action;
   }

   /**
    * Method will try to parse action to configure internal events sessions logic
    */
   public void parse() {
      final String logMethodName = "(ConfigSessionParser#parse()) ";

      try {
         JSONObject params = null;
         JSONArray eventNames = null;
         long sessionTime = 0L;

         if(action != null && action.has("params")) {
            params = action.getJSONObject("params");
         }

         if(params != null) {
            if(params.has("sessionTimeSeconds")) {
               // If the key is missing, sessionTime stays 0, and the check below then skips it.
               sessionTime = params.getLong("sessionTimeSeconds");
            }

            // Zero or negative values are ignored, so for example 0 keeps the previous interval.
            if(sessionTime > 0 && D360SdkInternalCore.getD360SharedPreferences() != null) {
               D360SdkInternalCore.getD360SharedPreferences()
                  .setSessionSecondInterval(sessionTime);
            }

            if(params.has("eventNamesProlongingSession")) {
               eventNames = params.getJSONArray("eventNamesProlongingSession");
            }

            if(eventNames != null) {
               JSONArray eventNamesList = new JSONArray();

               try {
                  // Each entry is copied as a string. If getString fails on any entry, nothing is
                  // stored, not even the names read before it.
                  for (int i = 0; i < eventNames.length(); i++) {
                     eventNamesList.put(eventNames.getString(i));
                  }

                  // An empty array stores nothing and leaves the previous list in place. The list
                  // is saved as JSON text, for example ["a","b"].
                  if(D360SdkInternalCore.getD360SharedPreferences() != null &&
                     eventNamesList.length() > 0) {
                     D360SdkInternalCore.getD360SharedPreferences().setSessionEventsNames(
                        eventNamesList.toString());
                  }
               } catch (JSONException e) {
                  D360Log.e(logMethodName + "Can't add event to events list. Message: " + e.getMessage());
               }
            }

         }

      } catch (JSONException j) {
         // A "params" or "eventNamesProlongingSession" value of the wrong type ends up here. A
         // session time stored before that point is kept.
         D360Log.e(logMethodName + "Invalid JSON received. Message: " + j.getMessage());
      }
   }
}
