package de.d360.android.sdk.v2.parsers;

import android.content.Intent;
import android.content.pm.PackageManager;

import de.d360.android.sdk.v2.D360Events;
import de.d360.android.sdk.v2.net.FileDownloader;
import de.d360.android.sdk.v2.net.RequestUtils;
import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses Overlay response and triggers the display managers to queue the overlay at the first possible moment
 * (it might either be the currently running activity or the next one to start). The asset ID is cached locally.
 * 
 * If available, the overlay image is downloaded and stored before the queue mechanism is triggered.
 * 
 */
public class OverlayParser implements ParserInterface {
	
	public static final String PAYLOAD_DEDICATED_IMAGE = "dedicatedImage";
	
	private JSONObject payload = null;
	/**
	 * When true, downloadAndQueueImage never queues the display, whatever "when" says.
	 */
	protected boolean blockingStartActivity = false;
	private Runnable callback = null;	
	
	/**
	 * Default constructor.
	 * 
	 * @param payload	Payload of the notification/local trigger
	 */
	public OverlayParser(JSONObject payload) {
		this.payload = payload;
	}
	
	/**
	 * Default constructor.
	 * 
	 * @param payload					Payload of the notification/local trigger
	 * @param blockingStartActivity		whether start activity should be blocking
	 */
	public OverlayParser(JSONObject payload, boolean blockingStartActivity) {
		this.payload = payload;
		this.blockingStartActivity = blockingStartActivity;
	}	

	@Override
	public void parse() {	
		D360Log.i("(OverlayParser#parseRestResponse()) Payload from parseRestResponse: " + this.payload);
		// Only payloads with "assetUrl" go on. The download itself runs on a new thread, since
		// downloadAndQueueImage does its network calls synchronously.
		if (payload != null && payload.has("assetUrl")) {
			
			String assetUrl = null;
			String when = null;
			try {
				// get data from payload
				if (payload.has("assetUrl")) {
					assetUrl = payload.getString("assetUrl");
				}
				if (payload.has("when")) {
					when = payload.getString("when");
				}
				if (payload.has("assetId")){
					payload.getString("overlayId");
				}
				if (payload.has("campaignId")){
					payload.getString("campaignId");
				}
				if (payload.has("campaignStepId")){
					payload.getString("campaignStepId");
				}
				if (payload.has("senderId")){
					payload.getString("senderId");
				}
			} catch (JSONException e) {
				D360Log.d("(Overlay#parseRestResponse()) Can't get assetUrl field from response");
			}
			
			// The download starts only when the asset URL maps to an overlay image URL.
			if (D360Config.getOverlayImageUrlFromFullPath(assetUrl) != null) {
				// overlay metadata available
				Thread thread = new Thread(new DownloadRunnable(when));
				thread.start();
			}
		}
	}

	/**
	 * Sets a custom runnable task to be executed after finalisation of the parsing process. In the current implementation this
	 * callback is used to communicate the overlay asset ID back to the caller (i.e. to the "Trigger Overlay" activity).
	 * 
	 * @param runnable	
	 */
	public void setCallback(Runnable runnable){
		this.callback = runnable;
	}
	
	/**
	 * Downloads the content of the Overlay depending on the Overlay type. If successful it is queued. If downloading
	 * of the image fails it is not queued.
	 * 
	 * @return	Path to downloaded asset. It might be null if it has not been possible to download the asset.
	 */
	public String downloadAndQueueImage() {
		// A null "when" means download and save only. Nothing is ever queued for display.
		return downloadAndQueueImage(null);
	}
	
	/**
	 * Downloads the content of the Overlay depending on the Overlay type. If successful it is queued. If downloading
	 * of the image fails it is not queued.
	 * 
	 * @param when	Setting 'when' values: null => download only, "now" => display immediately, "nextStart" => nextStart queueing
	 * @return	Path to downloaded asset. It might be null if it has not been possible to download the asset.
	 */
	public String downloadAndQueueImage(String when) {
		// Performs the GET and the file download synchronously, so callers must not be on a thread
		// that may not block. parse() calls it on a new thread.
		String filePath = null;
		
		try {			
			// A missing "assetUrl" throws here and is caught below, returning null. The optional
			// IDs default to "" when absent.
			String  
			assetUrl = payload.getString("assetUrl"),
			overlayId = "",
			campaignId = "",
			campaignStepId = "";
			
			if (payload.has("overlayId")) overlayId = payload.getString("overlayId");
			if (payload.has("campaignId")) campaignId = payload.getString("campaignId");
			if (payload.has("campaignStepId")) campaignStepId = payload.getString("campaignStepId");
			D360Log.i("(OverlayParser#downloadAndQueueImage()) Got JSON: " + payload.toString());
			
			
			// Parse JSON response and download asset
			assetUrl = D360Config.getOverlayImageUrlFromFullPath(assetUrl);
		    String response = RequestUtils.request(assetUrl, "GET", null);
		    JSONObject events = null;
		    String imageUrl = null;
		    long indirectOpenTime = 0;
		    
			JSONObject responseObject = new JSONObject(response);
			
			JSONObject dataObject = null;
			if (responseObject.has("data"))
				dataObject = responseObject.getJSONObject("data");
			
			if ((dataObject != null) && (dataObject.has("dedicatedImage"))) {
				imageUrl = dataObject.getString("dedicatedImage");			
			}
			
			if ((dataObject != null) && (dataObject.has("events"))) {
				events = dataObject.getJSONObject("events");			
			}
			
			if((dataObject != null)&&(dataObject.has("indirectOpenTime"))){
				indirectOpenTime = dataObject.getLong("indirectOpenTime");			
			}			

			// Without "dedicatedImage" nothing is downloaded, saved or queued, and null is
			// returned.
			if (imageUrl != null) {
				FileDownloader fileDownloader = new FileDownloader(imageUrl);
				
				// download overlay asset and save to external storage
				filePath = fileDownloader.download();
				
				// successfully loaded Overlays image (tracking of download)
				if (filePath != null){
					D360Events.getInstance().ovlOverlayDownloaded(assetUrl, overlayId, campaignId, campaignStepId, null, null, null);
				}
				
				// store asset data to database
				if(events != null && filePath != null){			
					AssetActionsParser assetActionsParser = new AssetActionsParser(filePath, events, when, indirectOpenTime, null, campaignId, campaignStepId, null, overlayId);
					int id = (int) assetActionsParser.saveAsset();
				
					// cache overlay ID
					D360SdkInternalCore.getD360SharedPreferences().setOverlayId(id);
				
					// invoke callback if any (for running in activity context)
					if(callback != null && D360SdkInternalCore.getActivity() != null)
						D360SdkInternalCore.getActivity().runOnUiThread(callback);
				}
				
				if (!blockingStartActivity && when != null && filePath != null) {				
					// queue Overlay to display at the next location. Does not have to be the same.
					D360Log.i("(OverlayParser#downloadAndQueueImage()) QueueOverlayDisplay: " + when);
					QueueOverlayDisplay queue = new QueueOverlayDisplay(when);
					queue.execute();
				}
			}
		} catch (org.json.JSONException e) {
			D360Log.d("(OverlayParser#downloadAndQueueImage()) Can't parseRestResponse received JSONs");
		}	
		
		return filePath;
	}
	
	/**
	 * Takes care of displaying the Overlay instantly or leaving it for the next start.
	 * 
	 */
	private class QueueOverlayDisplay {
		protected final String WHEN_NOW = "now";
		protected final String WHEN_NEXT_START = "nextStart";
		
		private String when = null;
		
		/**
		 * Default constructor.
		 * 
		 * @param when
		 */
		public QueueOverlayDisplay(String when) {
			this.when = when;
		}
		
		/**
		 * Starts the display of the Overlay or queues it, depending on the trigger value 'when'.
		 */
		public void execute() {
			// Assumes the core application context is set at this point.
			PackageManager pm = D360SdkInternalCore.getApplicationContext().getPackageManager();
	        String packageName = D360SdkInternalCore.getApplicationContext().getPackageName();
	        // equalsIgnoreCase accepts a null "when", which matches neither value. "nextStart"
	        // deliberately does nothing here.
	        if(WHEN_NOW.equalsIgnoreCase(when)){
	        	dispatchOverlayNow(pm, packageName);
			}
			if(WHEN_NEXT_START.equalsIgnoreCase(when)){
				// actions will take place at the next App start. Nothing yet.
			}
			
		}
		
		/**
		 * Shows the Overlay immediately if the App is in the background or foreground. It uses an own Broadcaster to
		 * start the Activity already running in foreground.
		 * 
		 * @param pm				package manager instance
		 * @param packageName		package name of running App
		 */
		public void dispatchOverlayNow(PackageManager pm, String packageName) {
			// In the background the app is relaunched from its launch intent.
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
			// context. In the foreground a broadcast is sent to the SDK receiver instead.
			if (!D360SdkInternalCore.getApplicationStateService().isApplicationInForeground()) {
				D360Log.d("(OverlayParser#displayOverlayNow()) Start new app instance");
				
				if (pm != null) {
				    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				    if (launchIntent != null) {
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						D360SdkInternalCore.getApplicationContext().startActivity(launchIntent);
					}
				}
			} else if (D360SdkInternalCore.getApplicationStateService().isApplicationInForeground() && D360SdkInternalCore.getApplicationContext() != null) {			
				D360Log.d("(OverlayParser#displayOverlayNow()) Start intent in current running app context");
				Intent intent = new Intent("de.d360.android.sdk.v2.activities.receiver");
				if (D360SdkInternalCore.getActivity() != null) {
					D360SdkInternalCore.getActivity().sendBroadcast(intent);
				} else {
					D360SdkInternalCore.getApplicationContext().sendBroadcast(intent);
				}
			}
			
		}		
	}
	
	/**
	 * Runnable for downloading the Overlay images.
	 */
	private class DownloadRunnable implements Runnable {
		
		private String when;
		
		/**
		 * Default constructor
		 * 
		 * @param when
		 */
		public DownloadRunnable(String when) {
			this.when = when;
		}

		@Override
		public void run() {
			downloadAndQueueImage(this.when);
		}
	}
		
}
