package de.d360.android.sdk.v2.parsers;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * Handling empty push notification - sends the pong event to D360
 */
public class PushPingParser extends AbstractActionParser {

	@Override
	public void parse() {
		String logMethodName = "(PushPingParser#parse()) ";
		D360Log.i(logMethodName + "Sending PONG Event!");
		// Replies to an empty push with a pong event that carries the sender ID of that push.
		D360SdkInternalCore.getEventsService().dbgSendPongEvent(this.getSenderId());
	}

}
