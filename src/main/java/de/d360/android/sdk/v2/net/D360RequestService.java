/*
 * Runs SDK background work on an IntentService worker thread, one intent at a time. onHandleIntent
 * makes sure the SDK holds an application context and reads the id extras into fields. It then
 * gathers the action, payload and notificationAction extras and dispatches on the action. The
 * action leads to CRM registration, GCM registration, sending queued events, cancelling the
 * notification handler or downloading an overlay image. Each worker method first claims a named
 * running flag in Manager and skips its work when that flag is already set. Queue.addToHttpQueue
 * starts this service with the events:send action.
 */
package de.d360.android.sdk.v2.net;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import de.d360.android.sdk.v2.parsers.AssetNotificationParser;
import de.d360.android.sdk.v2.push.GcmService;
import de.d360.android.sdk.v2.sdk.overlay.OverlayParser;
import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.storage.db.datasource.QueueMessageDataSource;
import de.d360.android.sdk.v2.storage.db.model.QueueMessageModel;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actual implementation of message and data download service.
 *
 */
public class D360RequestService extends IntentService {
	/**
	 * Extra key under which Queue.addToHttpQueue puts the message id; processEventsQueue sends
	 * every sendable message rather than only that one.
	 */
	public static final String QUEUE_ID = "queueId";
	/**
	 * Action values are matched ignoring case; install:receiver and overlay:start both lead to CRM
	 * registration, which also registers with GCM.
	 */
	public static final String ACTION_KEY_INSTALL_RECEIVER = "install:receiver";
	public static final String ACTION_KEY_OVERLAY_START = "overlay:start";
	public static final String ACTION_KEY_SEND_EVENT = "events:send";
	public static final String ACTION_KEY_REGISTER_GCM = "gcm:register";
	public static final String ACTION_KEY_NOTIFICATION_CANCEL = "notification:cancel";
	public static final String ACTION_KEY_OVERLAY_DOWNLOAD_IMAGE = "overlay:downloadImage";

	/**
	 * Per-intent ids set by getIdsFromExtras and passed to the overlay download; IntentService
	 * handles intents one at a time, so these fields hold only the current intent's ids while it
	 * is handled.
	 */
	protected String campaignId = null;
	protected String senderId = null;
	protected String announcerNotificationId = null;
	protected String notificationId = null;

	public D360RequestService() {
		// The name is given to the IntentService worker thread.
		super("D360SdkRequestService");
	}

	/**
	 * Each intent starts with no ids, so one without a key never keeps the value set by an earlier
	 * intent on the same service instance.
	 */
	protected void getIdsFromExtras(Bundle extras) {
		campaignId = senderId = announcerNotificationId = notificationId = null;
		if (extras != null) {
			if (extras.containsKey("campaignId")) {
				campaignId = extras.getString("campaignId");
			}

			if (extras.containsKey("senderId")) {
				senderId = extras.getString("senderId");
			}

			if (extras.containsKey("announcerNotificationId")) {
				announcerNotificationId = extras.getString("announcerNotificationId");
			}

			if (extras.containsKey("notificationId")) {
				notificationId = extras.getString("notificationId");
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String loggerPrefix = "(D360RequestService#onHandleIntent()) [" + this + "] ";

		// A process started only for this service has no SDK context yet, so the service itself is
		// used to set it up; the check below skips all work and logs when that still fails.
		if (D360SdkInternalCore.getApplicationContext() == null) {
			D360SdkInternalCore.initFromService(this);
			D360Log.i(loggerPrefix + "Setting application context to SDK");
		}

		if(D360SdkInternalCore.getApplicationContext() != null){
			try {
				String action = null;
				String payload = null;
				Bundle extras = null;
				String notificationAction = null;

				// If intent exists try to get its extras
				if (intent != null) {
					extras = intent.getExtras();
					// An action set on the intent wins; the "action" extra, as Queue sends it, is
					// read only when the intent has none.
					if (intent.getAction() != null) {
						action = intent.getAction();
					}
				}

				// Try to get IDs set for overlay and notifications
				this.getIdsFromExtras(extras);

				if (extras != null) {
					Set<String> keys = extras.keySet();

					for (String key : keys) {
						// An extra without a value, such as an absent id, carries nothing to read.
						if (extras.get(key) == null) {
							continue;
						}
						// toString turns non-String extras, such as a numeric queue id, into text,
						// so each value can be handled as a string.
						String value = extras.get(key).toString();

						if (action == null) {
							if (key.equals("action")) {
								action = value;
							}
						}

						if (key.equals("payload")) {
							payload = value;
						}

						if (key.equals("notificationAction")) {
							D360Log.i(loggerPrefix + "Adding notification to parse: " + value);
							notificationAction = value;
						}
					}
				}

				// Malformed notificationAction JSON is logged and leaves notification null; the
				// overlay download still runs without it.
				JSONObject notification = null;
				if (notificationAction != null) {
					try {
						notification = new JSONObject(notificationAction);
					}
					catch (Exception e) {
						D360Log.e(loggerPrefix + "Cant create notification from received payload: " + notificationAction + ". Message: " + e.getMessage());
					}
				}

				// These are separate ifs rather than else-if, but the action keys all differ, so
				// one action runs at most one branch.
				if (action != null) {
					if (action.equalsIgnoreCase(ACTION_KEY_INSTALL_RECEIVER) || action.equalsIgnoreCase(ACTION_KEY_OVERLAY_START)) {
						this.registerInCrm();
					}

					if (action.equalsIgnoreCase(ACTION_KEY_REGISTER_GCM)) {
						this.registerInGcm();
					}

					if (action.equalsIgnoreCase(ACTION_KEY_SEND_EVENT)) {
						this.processEventsQueue();
					}

					if (action.equalsIgnoreCase(ACTION_KEY_NOTIFICATION_CANCEL)) {
						AssetNotificationParser.cancelNotificationHandler();
					}

					// Download overlay
					if (action.equalsIgnoreCase(ACTION_KEY_OVERLAY_DOWNLOAD_IMAGE)) {
						D360Log.i(loggerPrefix + "Downloading overlay. Payload: " + payload);

						// Without a payload there is nothing to parse, so overlay:downloadImage
						// does nothing.
						if (payload != null) {
							this.downloadOverlayImage(payload, campaignId, senderId, notificationId, announcerNotificationId, notification);
						}
					}
				}
			} catch (Exception e) {
				// Any failure in dispatch is logged and dropped so the intent finishes instead of
				// crashing the service.
				D360Log.e(loggerPrefix + "Exception catched. Message: " + e.getMessage());
			}
		} else {
			D360Log.e(loggerPrefix + "No context");
		}
	}

	/**
	 * Performing first start operations: registering in CRM, then in GCM
	 */
	private void registerInCrm() {
		// The flag is checked, not waited on: a registration request that arrives while one is
		// marked running is dropped, not queued.
		if (!Manager.getInstance().isRunning("requestServiceCrmRegistration")) {
			Manager.getInstance().setRunning("requestServiceCrmRegistration");

			String loggerPrefix = "(D360RequestService#registerInCrm()) [" + this + "] ";
			D360Log.i(loggerPrefix + "Performing first start operations");
			String referrer = D360SdkInternalCore.getPlayStoreReferrer();
			String fingerprint = D360SdkInternalCore.getFingerprint();
			// The response is only logged; GCM registration below runs whatever it returns.
			String resp = D360SdkInternalCore.getEventsService().registerInCrm(referrer, fingerprint, true);

			D360Log.i(loggerPrefix + "1st start response: " + resp);

			// GCM registration runs while the CRM flag is still set but under its own flag, so it
			// is skipped if a separate gcm:register is already marked running.
			this.registerInGcm();

			Manager.getInstance().setNotRunning("requestServiceCrmRegistration");
		}
	}

	/**
	 * Registering device in Google's GCM service
	 */
	private void registerInGcm() {
		if (!Manager.getInstance().isRunning("requestServiceGcmRegistration")) {
			Manager.getInstance().setRunning("requestServiceGcmRegistration");

			String loggerPrefix = "(D360RequestService#registerInGcm()) [" + this + "] ";
			D360Log.i(loggerPrefix + "Register device to GCM");
			GcmService.registerDeviceInService();

			Manager.getInstance().setNotRunning("requestServiceGcmRegistration");
		}
	}

	/**
	 * Downloading overlay image
	 */
	private void downloadOverlayImage(String actionPayload, String campaignId, String senderId, String notificationId, String announcerNotificationId, JSONObject notification) {
		// Guarded by its own flag, so a second download intent while one is marked running does
		// nothing.
		if (!Manager.getInstance().isRunning("requestServiceForDownload")) {
			Manager.getInstance().setRunning("requestServiceForDownload");

			String loggerPrefix = "(D360RequestService#downloadOverlayImage()) [" + this + "] ";
			D360Log.i(loggerPrefix + "Received payload: " + actionPayload);
			try {
				JSONObject json = new JSONObject(actionPayload);
				OverlayParser p = new OverlayParser(json);

				// Ids from the intent extras take precedence over those in the payload. Example:
				// extras campaignId "a" and payload campaignId "b" give "a"; with no extra, "b" is
				// used.
				if (campaignId != null) {
					p.setCampaignId(campaignId);
				} else if (json.has("campaignId")) {
					p.setCampaignId(json.getString("campaignId"));
				}

				if (senderId != null) {
					p.setSenderId(senderId);
				} else if (json.has("senderId")) {
					p.setSenderId(json.getString("senderId"));
				}

				if (notificationId != null) {
					p.setNotificationId(notificationId);
				} else if (json.has("notificationId")) {
					p.setNotificationId(json.getString("notificationId"));
				}

				if (announcerNotificationId != null) {
					p.setAnnouncerNotificationId(announcerNotificationId);
				} else if (json.has("announcerNotificationId")) {
					p.setAnnouncerNotificationId(json.getString("announcerNotificationId"));
				}

				if (notification != null) {
					p.setNotificationAction(notification);
				}

				D360Log.i(loggerPrefix + "Running OverlayParser");
				p.parse();
			} catch (JSONException e) {
				D360Log.e(loggerPrefix + "Invalid JSON received");
			}

			Manager.getInstance().setNotRunning("requestServiceForDownload");
		}
	}

	/**
	 * Processing event queue
	 */
	private void processEventsQueue() {
		// Queue.addToHttpQueue checks this same flag and starts no service while it is set, so no
		// new send begins while a pass is under way.
		if (!Manager.getInstance().isRunning("requestServiceForRequest")) {
			Manager.getInstance().setRunning("requestServiceForRequest");

			String loggerPrefix = "(D360RequestService#processEventsQueue()) [" + this + "] ";
			// Without a data source there is nothing to send and only the flag is cleared.
			if (QueueMessageDataSource.getInstance() != null) {
				// Every sendable message is sent in list order, each through a new gateway, and
				// its payload is then passed to the session check.
				List<QueueMessageModel> queue = QueueMessageDataSource.getInstance().findAllSendable();

				if (queue != null) {
					D360Log.i(loggerPrefix + "Processing event queue");
					for (QueueMessageModel message : queue) {
						if (message != null) {
							QueuedHttpRequestGateway gateway = new QueuedHttpRequestGateway();
							gateway.makeRequest(message);
							D360SdkInternalCore.getSession().checkSession(message.getPayload());
						}
					}
				}
			}

			Manager.getInstance().setNotRunning("requestServiceForRequest");
		}
	}
}
