/*
 * Turns an overlay action JSON into a queued overlay. parse reads ids and the asset URL from the
 * action and appends encoded device info to that URL. It then GETs the overlay definition, which
 * supplies the image URL, the click and close events and the indirect open time. The image is
 * downloaded, reported and stored as an asset queue row. After that, an attached notification is
 * parsed, and the overlay activity is signalled or the app is launched. All steps share the
 * instance fields, so setNotificationAction must be called before parse for the notification to be
 * handled.
 */
package de.d360.android.sdk.v2.sdk.overlay;

import android.content.Intent;
import android.content.pm.PackageManager;

import de.d360.android.sdk.v2.D360Events;
import de.d360.android.sdk.v2.net.FileDownloader;
import de.d360.android.sdk.v2.net.RequestUtils;
import de.d360.android.sdk.v2.parsers.AbstractActionParser;
import de.d360.android.sdk.v2.parsers.AssetNotificationParser;
import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.storage.db.datasource.AssetQueueDataSource;
import de.d360.android.sdk.v2.storage.db.model.AssetQueueModel;
import de.d360.android.sdk.v2.utils.ApplicationState;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayParser extends AbstractActionParser {

	/**
	 * Key inside the definition's "data" object that holds the overlay image URL.
	 */
	public static final String PAYLOAD_DEDICATED_IMAGE = "dedicatedImage";
	private JSONObject action = null;
	private JSONObject events = null;
	private String overlayUri = null;
	private String overlayId = null;
	private String campaignStepId = null;
	private String fullCampaignStepId = null;
	private String when = null;
	private String clickAction = null;
	private String clickValue = null;
	private String closeAction = null;
	private String closeValue = null;
	private String imageUrl = null;
	/**
	 * 0 means not yet read; it is filled only while still 0.
	 */
	private long indirectOpenTime = 0;
	/**
	 * Optional notification payload, parsed only after the overlay image has been queued.
	 */
	private JSONObject notificationAction = null;

	public OverlayParser( JSONObject action ) {
		this.action = action;
	}

	/**
	 * A null argument is ignored, so an earlier payload is never cleared.
	 */
	public void setNotificationAction( JSONObject notificationAction ) {
		if( notificationAction != null ) {
			this.notificationAction = notificationAction;
		}
	}

	public boolean hasNotification() {
		return this.notificationAction != null;
	}

	public JSONObject getNotificationAction() {
		return this.notificationAction;
	}

	@Override
	public void parse() {
		String logMethodName = "(OverlayParser#downloadOverlayImage()) ";

		// getting asset, campaign and display data from the action
		try {
			if( action != null ) {
				if( action.has( "assetId" ) ) {
					overlayId = action.getString( "assetId" );
				}
				// An asset URL already held by this instance is kept.
				if( action.has( "assetUrl" ) && overlayUri == null ) {
					overlayUri = action.getString( "assetUrl" );
				}
				// A campaign id already set on the base parser takes precedence over the one in
				// the action.
				if( !hasCampaignId() && action.has( "campaignId" ) ) {
					setCampaignId( action.getString( "campaignId" ) );
				}
				if( action.has( "campaignStepId" ) ) {
					campaignStepId = action.getString( "campaignStepId" );
				}
				if( action.has( "fullCampaignStepId" ) ) {
					fullCampaignStepId = action.getString( "fullCampaignStepId" );
				}
				if( action.has( "when" ) ) {
					when = action.getString( "when" );
				}
			}
			// append device info to the overlay URI
			if( overlayUri != null ) {
				// Device info becomes an extra path segment, e.g. ".../overlay/7" becomes
				// ".../overlay/7/<encoded info>".
				overlayUri = overlayUri + "/" + D360String.getBase64DeviceInfo();
			}
			//############### DOWNLOAD DEFINITION AND IMAGE FILE ###################
			if( overlayUri != null && events == null ) {
				getOverlayDefinitionAndDownload();
			}
		} catch( JSONException e ) {
			D360Log.e( logMethodName + "Invalid JSON parsed" );
		}
	}

	private void getOverlayDefinitionAndDownload() {
		String logMethodName = "(OverlayHandler#getOverlayDefinitionAndDownload()) ";
		// Runs on the calling thread. If the body is not a JSON object, control ends in the catch
		// below and nothing is downloaded or queued.
		String result = RequestUtils.request( overlayUri, "GET", null );

		JSONObject overlay = null;
		try {
			overlay = new JSONObject( result );
			JSONObject overlayData = null;
			if( overlay.has( "data" ) ) {
				overlayData = overlay.getJSONObject( "data" );
			}
			if( overlayData != null && overlayData.has( PAYLOAD_DEDICATED_IMAGE ) ) {
				imageUrl = overlayData.getString( PAYLOAD_DEDICATED_IMAGE );
			}
			// Events are copied into the click and close fields here, before the download, because
			// the queue row is built from those fields.
			if( overlayData != null && overlayData.has( "events" ) && events == null ) {
				events = overlayData.getJSONObject( "events" );
				handleEvents();
			}
			if( overlayData != null && overlayData.has( "indirectOpenTime" ) && 0 == indirectOpenTime ) {
				indirectOpenTime = overlayData.getLong( "indirectOpenTime" );
			}
			// Without a dedicated image nothing is queued, and no error broadcast is sent either.
			if( imageUrl != null ) {
				downloadAndQueueOverlayImage();
			}
		} catch( JSONException e ) {
			D360Log.e( logMethodName + "JSON Exception: " + e.getMessage() );
		}
	}

	private void downloadAndQueueOverlayImage() {
		String logMethodName = "(OverlayParser#downloadAndQueueOverlayImage()) ";
		FileDownloader fileDownloader = new FileDownloader( imageUrl );
		// A null path means the download failed, which skips the event and the queue insert.
		String imageFilePath = fileDownloader.download();
		D360Log.i( "(OverlayParser#downloadAndQueueOverlayImage()) Overlay image should now be downloaded, saving to queue" );
		AssetQueueModel assetQueueItem = null;
		if( imageFilePath != null ) {
			D360Log.i( logMethodName + "imageUrl: " + imageUrl +
					", overlayId: " + overlayId +
					", campaignId: " + getCampaignId() +
					", campaignStepId: " + campaignStepId +
					", senderId: " + getSenderId() +
					", notificationId: " + getNotificationId() +
					", fullCampaignStepId: " + fullCampaignStepId );

			// The download event is reported only after the image file exists locally.
			D360Events.getInstance().ovlOverlayDownloaded(
					imageUrl,
					overlayId,
					getCampaignId(),
					campaignStepId,
					getSenderId(),
					getNotificationId(),
					fullCampaignStepId
					);
			// senderId, notificationId and announcerNotificationId are base-class fields read
			// directly. A null result from create sends control to the error broadcast below.
			assetQueueItem = AssetQueueDataSource.getInstance().create(
					imageFilePath,
					closeAction,
					closeValue,
					clickAction,
					clickValue,
					when,
					indirectOpenTime,
					overlayId,
					getCampaignId(),
					campaignStepId,
					senderId,
					notificationId,
					announcerNotificationId,
					fullCampaignStepId
					);
		}
		if( assetQueueItem != null ) {
			if( hasNotification() ) {
				// The notification parser gets the ids known here, so it runs after the queue row
				// exists.
				parseNotification();
			}
			String display_at = assetQueueItem.getDisplayAt();
			boolean showNow = false;
			if( display_at != null ) {
				// Only "now", in any letter case, counts as immediate; null or any other value
				// waits.
				showNow = display_at.equalsIgnoreCase( "now" );
			}
			// first try to use the DisplayOverlayActivity
			if( D360SdkInternalCore.getApplicationContext() != null ) {
				// This broadcast carries no action extra, unlike the "overlay:error" broadcast in
				// terminateDisplayOverlayActivity.
				if( Manager.getInstance().isRunning( "overlayActivity" ) ) {
					Intent i = new Intent();
					i.setAction( "de.d360.android.sdk.v2.broadcast.D360InstallReceiver" );
					D360SdkInternalCore.getApplicationContext().sendBroadcast( i );
				}
				// if the Application is not in the foreground, start a new instance of the app to display the overlay
				if( !ApplicationState.getInstance().isApplicationInForeground() && showNow ) {
					startNewAppInstance();
				}
			}
		}
		else {
			// Reached when the image download or the queue insert failed.
			terminateDisplayOverlayActivity();
		}
	}

	/**
	 * Copies only the ids that are set, so the notification parser keeps its own values for the
	 * rest.
	 */
	private void parseNotification() {
		AssetNotificationParser assetNotificationParser = new AssetNotificationParser( getNotificationAction() );
		if( hasSenderId() ) {
			assetNotificationParser.setSenderId( getSenderId() );
		}
		if( hasCampaignId() ) {
			assetNotificationParser.setCampaignId( getCampaignId() );
		}
		if( hasAnnouncerNotificationId() ) {
			assetNotificationParser.setAnnouncerNotificationId( getAnnouncerNotificationId() );
		}
		if( campaignStepId != null ) {
			assetNotificationParser.setCampaignStepId( campaignStepId );
		}
		assetNotificationParser.parse();
	}

	/**
	 * A missing "click" or "close" object leaves the matching fields null. A JSON error while
	 * reading "click" also stops "close" from being read.
	 */
	private void handleEvents() {
		String logMethodName = "(OverlayParser#handleEvents()) ";
		if( events != null ) {
			JSONObject tempJSONObject = null;
			try {
				if( events.has( "click" ) ) {
					tempJSONObject = events.getJSONObject( "click" );
					if( tempJSONObject.has( "action" ) ) {
						clickAction = tempJSONObject.getString( "action" );
					}
					if( tempJSONObject.has( "value" ) ) {
						clickValue = tempJSONObject.getString( "value" );
					}
				}
				if( events.has( "close" ) ) {
					tempJSONObject = events.getJSONObject( "close" );
					if( tempJSONObject.has( "action" ) ) {
						closeAction = tempJSONObject.getString( "action" );
					}
					if( tempJSONObject.has( "value" ) ) {
						closeValue = tempJSONObject.getString( "value" );
					}
				}
			} catch( JSONException e ) {
				D360Log.e( logMethodName + "JSON Exception: " + e.getMessage() );
			}
		}
	}

	/**
	 * The error broadcast is sent only when the overlay activity is running.
	 */
	private void terminateDisplayOverlayActivity() {
		if(
			D360SdkInternalCore.getApplicationContext() != null
			&& Manager.getInstance().isRunning( "overlayActivity" )
		) {
			Intent i = new Intent();
			i.setAction( "de.d360.android.sdk.v2.broadcast.D360InstallReceiver" );
			i.putExtra( "action", "overlay:error" );
			D360SdkInternalCore.getApplicationContext().sendBroadcast( i );
		}
	}

	// Launches the app's main activity in a new task, flagged as an overlay launch for the given sender.
	private void startNewAppInstance() {
		if( D360SdkInternalCore.getApplicationContext() != null ) {
			PackageManager pm = D360SdkInternalCore.getApplicationContext().getPackageManager();
			if( pm != null ) {
				// getLaunchIntentForPackage returns null when the package has no launcher
				// activity, in which case nothing is started.
				Intent launchIntent = pm.getLaunchIntentForPackage( D360SdkInternalCore.getApplicationContext().getPackageName() );
				if( launchIntent != null ) {
					launchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					launchIntent.putExtra( "LAUNCH_TYPE", "TEST_OVERLAY" );
					launchIntent.putExtra( "senderId", senderId );
					D360SdkInternalCore.getApplicationContext().startActivity( launchIntent );
				}
			}
		}
	}
}
