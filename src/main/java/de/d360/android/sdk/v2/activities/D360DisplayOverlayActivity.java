package de.d360.android.sdk.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import de.d360.android.sdk.v2.R;
import de.d360.android.sdk.v2.broadcast.D360InstallReceiver;
import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;
import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.storage.db.datasource.AssetQueueDataSource;
import de.d360.android.sdk.v2.utils.ApplicationState;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import java.util.Date;

import org.json.JSONObject;

/**
 * This is the activity which will be responsible to show the overlay image to the user. If it is
 * not possible to show the overlay we terminate this activity immediately.
 */

public class D360DisplayOverlayActivity extends AbstractActivityForOverlay {

	public static final String BROADCAST_ACTION = "de.d360.android.sdk.v2.broadcast.D360InstallReceiver";
	public static final String BR_ACTION = "action";
	public static final String BR_ACTION_SHOW = "overlay:show";
	public static final String BR_ACTION_ERROR = "overlay:error";
	public static final String BR_PATH = "imagePath";

	public static final String START_TYPE_FIRST_START = "firstStart";
	public static final String START_TYPE_DOWNLOADED_OVERLAY = "displayDownloadedOverlay";
	public static final String START_TYPE_GET_OVERLAY = "downloadOverlayAndDisplay";

	private ProgressBar progressBar = null;

	protected boolean isFirstStart = false;
	protected boolean hasOverlayDownloaded = false;
	protected boolean hasOverlayQueuedToDownload = false;

	protected JSONObject overlayConfig = new JSONObject();

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		private String logMethodName = "(D360DisplayOverlayActivity.BroadcastReceiver#onReceive()) ";

		@Override
		public void onReceive(Context context, Intent intent) {
			D360Log.i(logMethodName + "Broadcast Receiver for D360DisplayActivity dispatched");

			Bundle bundle = null;

			String action = null;
			String image = null;
			// Set when the callback has already run for an error or a missing image.
			boolean failed = false;

			if (intent != null) {
				D360Log.i(logMethodName + "Got intent!");
				bundle = intent.getExtras();
			}

			if (bundle != null) {
				for (String key : bundle.keySet()) {
					String value = String.valueOf(bundle.get(key));
					D360Log.i(logMethodName + "Intent extra: " + key + " => " + value);

					if (key.equalsIgnoreCase("action")) {
						if (value.equalsIgnoreCase("overlay:show")) {
							action = "show";
						}

						if (value.equalsIgnoreCase("overlay:error")) {
							action = "error";
							failed = true;

							D360Log.e(logMethodName + "Error returned to receiver. Closing activity");

							// Get internal callback and execute with null values if possible
							D360OverlayCallbackInterface internalCallback = D360SdkInternalCore
									.getGeneralOverlayCallback();

							if (internalCallback != null) {
								D360Log.i(logMethodName + "Executing deeplink callback now");
								internalCallback.execute(null, null, isStartOverlay);
							}
						}
					}

					if (key.equalsIgnoreCase("imagePath")) {
						image = value;
					}

					if (key.equalsIgnoreCase("imagePath")
							&& (value == null || value.equalsIgnoreCase("null") || value
									.equals(""))) {
						progressBar.setProgress(100);
						failed = true;

						// Get internal callback and execute with null values if possible
						D360OverlayCallbackInterface internalCallback = D360SdkInternalCore
								.getGeneralOverlayCallback();

						if (internalCallback != null) {
							D360Log.i(logMethodName + "Executing deeplink callback now");
							internalCallback.execute(null, null, isStartOverlay);
						}
					}
				}
			} else {
				D360Log.i(logMethodName + "No extras in this request");
			}

			if (action != null && image != null) {
				if (action.equalsIgnoreCase("show")) {
					assetFilename = image;
				}
			}

			// After a failure the callback has run, so the activity only closes.
			if (failed) {
				finish();
				Manager.getInstance().setNotRunning("overlayActivity");
			} else {
				dispatchOverlay();
			}
			progressBar.setProgress(100);

		}

	};

	protected void onCreate(Bundle savedInstanceState) {

		final String logMethodName = "(D360DisplayOverlayActivity#onCreate()) ";
		super.onCreate(savedInstanceState);

		if (!Manager.getInstance().isRunning("overlayActivity")) {

			Manager.getInstance().setRunning("overlayActivity");

			D360Log.i(logMethodName + "Start Activity");
			lockWindowOrientation();

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.overlay_activity);
			progressBar = (ProgressBar) findViewById(R.id.d360ProgressBar);

			// Quick check for critical callback resource
			if (D360SdkInternalCore.getGeneralOverlayCallback() == null) {
				D360Log.e(logMethodName + "There is missing OVERLAY CALLBACK");
				progressBar.setProgress(100);
				this.finish();
			}

			// Check how the activity was started
			Intent intent = this.getIntent();
			this.checkOverlayActivityDispatchMethod(intent);

			// Log Extras Here
			if (D360SdkInternalCore.getApplicationExtras() != null) {
				D360Log.i(logMethodName + "Extras: " + D360SdkInternalCore.getApplicationExtras().toString());
			}

			// Not first start & No first overlay show up and no download overlay config
			if (!isFinishing() && !isFirstStart && !hasOverlayDownloaded && !hasOverlayQueuedToDownload) {
				this.terminateActivity();
			}

		} else {
			D360Log.d(logMethodName + "Activity already running, terminating current instance!");
			this.terminateActivity();
		}

	}

	protected void onResume() {

		/*
		 * Listen for broadcasts from the sdk, e.g. when the file for the overlay has been
		 * downloaded
		 */

		// Register receiver for our defined BROADCAST_ACTION
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION);

		// Only the instance that set up its screen listens; a second one left open has none.
		if (progressBar != null) {
			D360Log.i("(D360DisplayOverlayActivity#onResume()) Registering receiver with intent-filter");
			registerReceiver(receiver, intentFilter);
		}

		super.onResume();
	}

	protected void onPause() {

		D360Log.i("(D360DisplayOverlayActivity#onPause()) Un-registering receiver");
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {

			}
		}

		super.onPause();
	}

	protected void onStop() {
		super.onStop();

		// Terminate overlay if airplane mode active
		if (ApplicationState.getInstance().isAirplaneModeOn()) {
			this.terminateActivity();
		}
	}

	protected void checkOverlayActivityDispatchMethod(Intent intent) {

		String logMethodName = "(D360DisplayOverlayActivity#checkOverlayActivityDispatchMethod()) ";
		boolean hasEligibleDispatchMethod = true;

		// Check the dispatch method passed with the intent
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("performAction")) {

				// Get bundle map info
				String performAction = bundle.getString("performAction");

				// First item checks whether its the first start of the sdk
				if (D360String.isNotNullOrEmpty(performAction)
						&& performAction.equalsIgnoreCase(START_TYPE_FIRST_START)) {

					D360Log.i(logMethodName + "Dispatch method was FIRST_START");
					isFirstStart = true;
					hasEligibleDispatchMethod = false;

					dispatchFirstStartOperations();
				}

				// Second item checks whether the overlay was already downloaded
				if (D360String.isNotNullOrEmpty(performAction)
						&& performAction.equalsIgnoreCase(START_TYPE_DOWNLOADED_OVERLAY)) {

					D360Log.i(logMethodName + "Dispatch method was DOWNLOADED_OVERLAY");
					hasOverlayDownloaded = true;
					hasEligibleDispatchMethod = false;

					dispatchOverlayDownloadedOperations();
				}

				// Last item checks whether the overlay is to be downloaded and displayed
				if (D360String.isNotNullOrEmpty(performAction)
						&& performAction.equalsIgnoreCase(START_TYPE_GET_OVERLAY)) {

					D360Log.i(logMethodName + "Dispatch method was GET_OVERLAY");
					hasOverlayQueuedToDownload = true;
					hasEligibleDispatchMethod = false;

					dispatchOverlayQueuedToDownloadOperations();
				}
			}
		} else {

			// Try getting from SdkInternalCore launch operations
			if (D360SdkInternalCore.getApplicationExtras() != null) {

				Bundle applicationBundle = D360SdkInternalCore.getApplicationExtras();
				if (applicationBundle.containsKey("LAUNCH_TYPE")) {

					if ((applicationBundle.getString("LAUNCH_TYPE")
							.equalsIgnoreCase("pushNotification"))) {
						assetLocalCopy = AssetQueueDataSource.getInstance()
								.getLastTriggerFromNotificationRecord();
					}

					if (assetLocalCopy != null) {
						hasEligibleDispatchMethod = false;
						dispatchOverlayFromNotificationOperations();

						AssetQueueDataSource.getInstance().deleteAllTriggerFromNotification();
					}
				}
			}

			if (hasEligibleDispatchMethod && (assetLocalCopy == null)) {

				// Check if contains pending notification launch
				assetLocalCopy = AssetQueueDataSource.getInstance()
						.getLastTriggerFromNotificationRecord();

				if (assetLocalCopy != null) {

					// validate IndirectOpen timelapse
					if (!validateIndirectOpenTime(assetLocalCopy.getIndirectTimeout(),
							assetLocalCopy.getCreatedAt())) {
						assetLocalCopy = null;
						AssetQueueDataSource.getInstance().deleteAllTriggerFromNotification();
					} else {
						overlayImagePath = assetLocalCopy.getFilePath();
						hasOverlayDownloaded = true;
					}
				}

				// Check if contains pending nextStart launch
				if (assetLocalCopy == null) {
					assetLocalCopy = AssetQueueDataSource.getInstance()
							.getLastDisplayNextStartRecord();
				}

				if (assetLocalCopy != null) {
					hasEligibleDispatchMethod = false;

					overlayImagePath = assetLocalCopy.getFilePath();
					AssetQueueDataSource.getInstance().deleteAllNextStart();
				}
			}
		}

		if (hasEligibleDispatchMethod) {
			this.terminateActivity();
		}
	}

	protected void terminateActivity() {

		String logMethodName = "(D360DisplayOverlayActivity#terminateActivity()) ";
		if (!D360InstallReceiver.isRunning()) {

			D360Log.i(logMethodName + "Terminating activity now");
			this.finish();
			Manager.getInstance().setNotRunning("overlayActivity");

			if (D360SdkInternalCore.getGeneralOverlayCallback() != null) {

				// No deeplink to dispatch, execute callback with empty values
				D360SdkInternalCore.getGeneralOverlayCallback().execute(null, null, isFirstStart);
			}

		} else {
			D360Log.i(logMethodName + "Trying to terminate activity, but D360InstallReceiver is running");
		}

	}

	protected void dispatchFirstStartOperations() {

		String logMethodName = "(D360DisplayOverlayActivity#dispatchFirstStartOperations()) ";

		// Start D360RequestService to process this start
		if (D360SdkInternalCore.getApplicationContext() != null) {
			D360Log.i(logMethodName + "Starting D360RequestService");

			Intent intent = new Intent(D360SdkInternalCore.getApplicationContext(),
					D360RequestService.class);
			intent.putExtra("action", "overlay:start");
			startService(intent);
		} else {
			this.terminateActivity();
		}

	}

	protected void dispatchOverlayDownloadedOperations() {

		String logMethodName = "(D360DisplayOverlayActivity#dispatchOverlayDownloadedOperations()) ";

		boolean canDispatchDownloadedOverlay = false;
		activityInstance = this;

		// Check if overlay was previously downloaded to queue
		if (hasOverlayDownloaded) {

			// Check nextStart queue
			assetLocalCopy = AssetQueueDataSource.getInstance().getLastDisplayNextStartRecord();
			AssetQueueDataSource.getInstance().deleteAllNextStart();

			// Check nowDisplay queue
			if (assetLocalCopy == null) {
				assetLocalCopy = AssetQueueDataSource.getInstance().getLastDisplayNowRecord();
			}

			// Check pushNotification queue
			if (assetLocalCopy == null) {
				assetLocalCopy = AssetQueueDataSource.getInstance()
						.getLastTriggerFromNotificationRecord();

				if (assetLocalCopy != null) {
					AssetQueueDataSource.getInstance().deleteAllTriggerFromNotification();
				}
			}

			// Clear nowDisplay queue
			AssetQueueDataSource.getInstance().deleteAllDisplayNow();

			if ((assetLocalCopy != null)
					&& (validateIndirectOpenTime(assetLocalCopy.getIndirectTimeout(),
							assetLocalCopy.getCreatedAt()))) {
				overlayImagePath = assetLocalCopy.getFilePath();
				canDispatchDownloadedOverlay = true;

				D360Log.i(logMethodName + "Dispatch waiting overlay");
			}
		}

		// Dispatch the found overlay or terminate
		if (!canDispatchDownloadedOverlay) {

			D360Log.i(logMethodName + "Can't find asset to display. Terminating activity");
			this.terminateActivity();
		} else {
			this.dispatchOverlay();
		}

	}

	protected void dispatchOverlayFromNotificationOperations() {

		String logMethodName = "(D360DisplayOverlayActivity#dispatchOverlayFromNotificationOperations()) ";

		activityInstance = this;
		if (assetLocalCopy != null) {

			overlayImagePath = assetLocalCopy.getFilePath();
			D360Log.i(logMethodName + "Dispatch waiting overlay");

			AssetQueueDataSource.getInstance().deleteAllTriggerFromNotification();
			this.dispatchOverlay();

		} else {

			D360Log.i(logMethodName + "Can't find asset to display. Terminating activity");
			this.terminateActivity();
		}
	}

	protected boolean validateIndirectOpenTime(long assetIndirectOpenTimestamp, long createdAt) {

		boolean isIndirectOpenCallStatusValid = true;

		if (D360SdkInternalCore.getApplicationExtras() != null) {
			String launchType = D360SdkInternalCore.getApplicationExtras().getString("LAUNCH_TYPE");
			if (D360String.isNotNullOrEmpty(launchType)
					&& launchType.equalsIgnoreCase("pushNotification")) {
				isIndirectOpenCallStatusValid = false;
			}
		}

		if (isIndirectOpenCallStatusValid) {

			// Validate Asset Time Open
			long now = D360Date.getTimestampFromDate(new Date());
			long indirectTimeOutInSeconds = assetIndirectOpenTimestamp;

			long assetRunningTimeInSeconds = now - createdAt;

			if (assetRunningTimeInSeconds < indirectTimeOutInSeconds) {
				// Running time is lower than the indirect timeout
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	protected void dispatchOverlayQueuedToDownloadOperations() {
		this.terminateActivity(); // Cant handle this operation here
	}

	protected void dispatchOverlay() {

		String logMethodName = "(D360DisplayOverlayActivity#dispatchOverlay()) ";

		boolean dispatchAsset = false;
		activityInstance = this;

		if (isFirstStart) {
			assetLocalCopy = AssetQueueDataSource.getInstance().getLastDisplayNowRecord();
		}

		// Use last DisplayNow record (shows up immediately after first start)
		if (assetLocalCopy != null) {
			overlayImagePath = assetLocalCopy.getFilePath();
			dispatchAsset = true;
			// The asset's click and close actions, which closeActions runs.
			clickAction = assetLocalCopy.getClickAction();
			clickValue = assetLocalCopy.getClickValue();
			closeAction = assetLocalCopy.getCloseAction();
			closeValue = assetLocalCopy.getCloseValue();

			AssetQueueDataSource.getInstance().deleteAllDisplayNow();
		}

		// Use downloaded overlay info to show overlay
		if (hasOverlayDownloaded) {

			dispatchAsset = true;
		}

		if (hasOverlayQueuedToDownload) {
		}

		// Manage internal dispatch or terminate
		if (dispatchAsset) {
			D360Log.d(logMethodName + "Dispatching overlay");

			closeCallback = D360SdkInternalCore.getGeneralOverlayCallback();
			runOnUiThread(new DisplayOverlayNow());
		} else {
			this.terminateActivity();
		}

	}

	protected class DisplayOverlayNow implements Runnable {

		public void run() {
			showOverlay();
		}

	}

}
