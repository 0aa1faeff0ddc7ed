/*
 * Tracks app sessions in shared preferences. checkSession takes a request body and acts only when
 * the body's meta.name is listed among the stored session event names. When the current time is
 * past the stored session end, it reports the old session's end, counts the new session and
 * reports its start. Otherwise it prolongs the current session by moving the end to now plus the
 * interval. A single instance is shared through a lazily built holder.
 */
package de.d360.android.sdk.v2.sdk.session;

import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	/**
	 * Default session length of 1800 seconds, i.e. 30 minutes.
	 */
	public static final long DEFAULT_SESSION_SECOND_INTERVAL = 1800L;

	private Session() {
	}

	/**
	 * The holder class is initialised on the first call, so the instance is created once, lazily,
	 * by class loading.
	 */
	public static Session getInstance() {
		return InstanceHolder.session;
	}

	public static long getSessionSecondInterval() {
		long sessionInterval = D360SdkInternalCore.getD360SharedPreferences().getSessionSecondInterval();
		// A stored 0 means unset. The default is written back, so later reads return 1800
		// directly.
		if( 0 == sessionInterval ) {
			sessionInterval = DEFAULT_SESSION_SECOND_INTERVAL;
			D360SdkInternalCore.getD360SharedPreferences().setSessionSecondInterval( sessionInterval );
		}
		return sessionInterval;
	}

	public static void setSessionSecondInterval( long interval ) {
		if( D360SdkInternalCore.getD360SharedPreferences() != null ) {
			D360SdkInternalCore.getD360SharedPreferences().setSessionSecondInterval( interval );
		}
	}

	/**
	 * Start timestamp, end timestamp and counter are read from preferences, adjusted, and written
	 * back within this call.
	 */
	public void checkSession( String requestBody ) {
		String logMethodName = "(Session#checkSession()) ";
		boolean isSessionRequest = isSessionRequest( requestBody );

		try {
			if( isSessionRequest ) {
				Date currentDateObject = new Date();
				long sessionInterval = getSessionSecondInterval();
				long currentTimestamp = D360Date.getTimestampFromDate( currentDateObject );
				long sessionEnd = D360SdkInternalCore.getD360SharedPreferences().getSessionEndTimestamp();
				long sessionStart = D360SdkInternalCore.getD360SharedPreferences().getSessionStartTimestamp();
				int sessionCounter = D360SdkInternalCore.getD360SharedPreferences().getSessionCounter();

				D360Log.i( logMethodName + "(1) DEBUG:" +
						" currentTimestamp: " + currentTimestamp +
						" sessionInterval: " + sessionInterval +
						" sessionStart: " + sessionStart +
						" sessionEnd: " + sessionEnd +
						" sessionCounter: " + sessionCounter
				);

				// recover from an inconsistent state where sessionEnd is less than sessionStart
				if( sessionEnd < sessionStart ) {
					D360Log.i( logMethodName + "(2) DEBUG: sessionEnd is less than sessionStart" );
					// Example: start 1000, end 900, interval 1800 gives a repaired end of 2800.
					sessionEnd = sessionStart + sessionInterval;
					D360SdkInternalCore.getD360SharedPreferences().setSessionEndTimestamp( sessionEnd );
				}

				boolean sessionCheck = false;

				// A counter of 0 means no session was ever counted, so the first session is
				// numbered 1.
				if( sessionCounter == 0 ) {
					sessionCounter = 1;
					D360SdkInternalCore.getD360SharedPreferences().setSessionCounter( sessionCounter );

					D360Log.i( logMethodName + "(3) DEBUG: Session counter incremented from 0 to 1" );
				}

				long sessionStartTemp = 0;
				long sessionEndTemp = 0;

				// A time equal to the end still prolongs the session. Example: end 2800, now 3000,
				// interval 1800 gives a new session from 3000 to 4800.
				if( currentTimestamp > sessionEnd ) {
					String sessionData = "sessionStart: " + sessionStart +
										 ", sessionEnd: " + sessionEnd;

					sessionStartTemp = sessionStart;
					sessionEndTemp = sessionEnd;

					sessionCheck = true;

					// Written unchanged here; the increment for the new session happens below.
					D360SdkInternalCore.getD360SharedPreferences().setSessionCounter( sessionCounter );

					D360Log.i( logMethodName + "(4) DEBUG: Start new session (" + sessionCounter + "), last session: " + sessionData );

					sessionStart = currentTimestamp;
					sessionEnd = currentTimestamp + sessionInterval;

					D360SdkInternalCore.getD360SharedPreferences().setSessionStartTimestamp( sessionStart );
					D360SdkInternalCore.getD360SharedPreferences().setSessionEndTimestamp( sessionEnd );
				}

				if( sessionCheck ) {
					// The previous session's end is reported with its saved bounds when there was
					// one, and the counter moves on to the new session.
					if( sessionStartTemp != 0 ) {
						D360Log.i( logMethodName + "(5) DEBUG: Finishing session" );
						D360SdkInternalCore.getEventsService().sdkSessionEnd( sessionStartTemp, sessionEndTemp );
						sessionCounter++;
					}

					D360Log.i( logMethodName + "(6) DEBUG: Starting session" );
					D360SdkInternalCore.getD360SharedPreferences().setSessionCounter( sessionCounter );
					D360SdkInternalCore.getEventsService().sdkSessionStart();
				}
				else {
					Date dateCurrent = new Date();
					// The fresh reading is used for the new end, e.g. now 3000 plus 1800 gives
					// 4800.
					long updatedCurrentTimestamp = D360Date.getTimestampFromDate( dateCurrent );
					sessionEnd = updatedCurrentTimestamp + sessionInterval;
					D360Log.i( logMethodName + "(7) DEBUG: Prolonging session with: currentTimestamp: " + currentTimestamp + ", updatedCurrentTimestamp: " + updatedCurrentTimestamp + ", sum: " + sessionEnd );
					D360SdkInternalCore.getD360SharedPreferences().setSessionEndTimestamp( sessionEnd );
				}

				D360Log.i( logMethodName + "(8) DEBUG:" +
						" currentTimestamp: " + currentTimestamp +
						" sessionInterval: " + sessionInterval +
						" sessionStart: " + sessionStart +
						" sessionEnd: " + sessionEnd +
						" sessionCounter: " + sessionCounter
				);

				D360Log.i( logMethodName + "(8) DEBUG: ---------------------------------------------------------------" );

			}
		} catch( Exception e ) {
			D360Log.e( logMethodName + "Exception catched: " + e.getMessage() );
		}
	}

	/**
	 * True only when the body's meta.name is in the JSON array of names stored in preferences.
	 * Example: body {"meta":{"name":"x"}} with stored ["x","y"] gives true. An unparsable body or
	 * stored list gives false.
	 */
	private boolean isSessionRequest( String requestBody ) {
		String logMethodName = "(Session#isSessionRequest()) ";
		String eventName = null;
		boolean isSessionRequest = false;
		JSONObject requestJSON = null;
		try {
			requestJSON = new JSONObject( requestBody );
			if( requestJSON.has( "meta" ) ) {
				JSONObject meta = requestJSON.getJSONObject( "meta" );
				if( meta != null && meta.has( "name" ) ) {
					eventName = meta.getString( "name" );
				}
			}
		} catch( JSONException e ) {
			D360Log.e( logMethodName + "Can't parse given payload. Message: " + e.getMessage() );
		}
		if( eventName != null && D360SdkInternalCore.getD360SharedPreferences() != null ) {
			String sessionEventNames = D360SdkInternalCore.getD360SharedPreferences().getSessionEventsNames();
			Set<String> sessionEvents= new HashSet<String>();
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray( sessionEventNames );
				for( int i = 0; i < jsonArray.length(); i++ ) {
					sessionEvents.add( jsonArray.getString( i ) );
				}
			} catch( JSONException e ) {
				D360Log.e( logMethodName + "Can't create JSONArray from event names stored in shared preferences. Message: " + e.getMessage() );
			}
			if( !sessionEvents.isEmpty() && sessionEvents.contains( eventName ) ) {
				isSessionRequest = true;
				D360Log.i( logMethodName + "Contains: " + eventName );
			}
			else {
				D360Log.i( logMethodName + "Not Contains: " + eventName );
			}
		}
		return isSessionRequest;
	}

	/**
	 * Holds the single instance; it is built when getInstance first touches this class.
	 */
	private static class InstanceHolder {
		public static final Session session = new Session();
	}
}
