package de.d360.android.sdk.v2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.d360.android.sdk.v2.broadcast.D360InstallReceiver;
import de.d360.android.sdk.v2.infoUtils.DeviceInfo;
import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;
import de.d360.android.sdk.v2.sdk.overlay.Actions;
import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.storage.db.datasource.AssetQueueDataSource;
import de.d360.android.sdk.v2.storage.db.model.AssetQueueModel;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.LockManager;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Base for activities that show one queued overlay asset full-screen and report opened, clicked
 * and closed events. The static fields are shared by every instance, so asset state outlives a
 * single activity until closeActions clears it.
 */
public abstract class AbstractActivityForOverlay extends D360Activity {
	
	public final static String OVERLAY_ID = "overlayId";  
	/**
	 * Set whenever createOverlay gets an image path, even if no drawable could be decoded; nothing
	 * in this class resets it.
	 */
	public static boolean OVERLAY_CREATED = false;
	public static boolean isStartOverlay = false;
	public static String assetFilename;
	/**
	 * Static: getAssetFromQueueOld takes a new asset only while this is null, so the first asset
	 * held stays until closeActions or onBackPressed clears it.
	 */
	protected static AssetQueueModel assetLocalCopy = null;
		
	// Self reference
	public Activity activityInstance = null;
	
	// Container
	protected RelativeLayout layout = null;
	
	// Ovl Close Button Image
	protected ImageView closeButtonView = null;
	
	// Ovl Image 
	protected String overlayImagePath = null;
	protected Drawable overlayImage = null;
	protected ImageView overlayImageView = null;	
	
	// Callback 
	protected D360OverlayCallbackInterface closeCallback = null;
	
	/**
	 * Per-instance flag; showOverlay sets it together with LockManager's global overlay
	 * visibility.
	 */
	protected boolean isOverlayVisible = false;
	
	protected DeviceInfo deviceInfo = new DeviceInfo();	
	
	protected String clickAction = null; 
	protected String clickValue = null;
	
	protected String closeAction = null; 
	protected String closeValue = null;
	
	protected String assetOverlayId = "";
	protected String assetCampaignId = "";
	protected String assetCampaignStepId = "";
	protected String assetCampaignFullStepId = "";
	protected String assetSenderId = "";
	protected String assetNotificationId = "";
	protected String assetAnnouncerNotificationId = "";

	/**
	 * Method for locking screen orientation
	 */
	@SuppressLint("InlinedApi")
	protected void lockWindowOrientation() {

		String logMethodName = "(D360DisplayOverlayActivity#lockWindowOrientation()) ";

		// Fallback when the configuration is neither landscape nor portrait:
		// SCREEN_ORIENTATION_LOCKED keeps the current rotation. That constant needs API 18, hence
		// the InlinedApi suppression.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;

		// Find out the current orientation and lock it
		int rotation = getResources().getConfiguration().orientation;
		
		if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			D360Log.i(logMethodName + "Screen orientation: LANDSCAPE");
		}
		
		if (rotation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			D360Log.i(logMethodName + "Screen orientation: PORTRAIT");
		}
		setRequestedOrientation(orientation);
	}
	
	/**
	 * The global ovlInstance reference set in onCreate is cleared again by closeActions and
	 * onBackPressed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set reference to overlay activity instance
		D360SdkInternalCore.ovlInstance = this;
		
	}  
   
	/**
	 * Method for checking whether the overlay queue holds an asset
	 */
	protected boolean getAssetFromQueue() {
		
		AssetQueueModel overlay = AssetQueueDataSource.getInstance().getLastRecord();
		
		// Only checks that the queue holds a record; nothing is removed or copied.
		return (overlay != null); 
	}
	
	/**
	 * Method for getting data from overlay queue past method 
	 */
	protected void getAssetFromQueueOld() {
       
		// Resolves the asset from the intent's overlayId extra, then the stored overlay id,
		// otherwise the newest queue record. Only a positive id selects a record by id.
		AssetQueueModel asset = null;
		
		long createdAt = 0;
		
		Intent intent = getIntent();
		
		Bundle extras = null;
        
        // Overlay id from extras, falling back to shared preferences
		int overlayId = 0;
		
        if (intent != null) {
        	
        	extras = intent.getExtras();
        }
        
    	if (extras != null && !extras.isEmpty()) {
    		
    		D360Log.i("(AbstractActivityForOverlay#getAssetFromQueue()) Extras present");
    		
			// getInt yields 0 for a missing key, which falls through to the shared preferences
			// lookup.
			overlayId = extras.getInt(OVERLAY_ID);
		}
        
        if (overlayId <= 0 && D360SdkInternalCore.getD360SharedPreferences() != null) {
        	
        	overlayId = D360SdkInternalCore.getD360SharedPreferences().getOverlayId();
        	
        	D360Log.i("(AbstractActivityForOverlay#getAssetFromQueue()) Getting overlayId from shared preferences");
        }
        
        /*
         * Try to recognize which overlay data is in queue 
         */
		if (overlayId > 0) {
			
			// Get asset data from queue by overlay ID
			asset = AssetQueueDataSource.getInstance().findOne(overlayId);
		}
		else {
			
			// Get newest overlay asset data from queue
            asset = AssetQueueDataSource.getInstance().getLastRecord();
		}
        
        /*
         * Process local copy of asset foundend in queue
         */
        if (asset != null && assetLocalCopy == null) {
        	
			D360Log.i("(AbstractActivityForOverlay#getAssetFromQueue()) Asset id:" + asset.getId() + " will be parsed");

			// createdAt is only set when a new asset is taken; if a local copy was already held it
			// stays 0 and the timeout check below is skipped.
			createdAt = asset.getCreatedAt();

			// The newly found asset is deleted from the queue further down even when an older
			// local copy is kept instead.
			assetLocalCopy = asset;
		}
        else {
        	
        	D360Log.d("(AbstractActivityForOverlay#getAssetFromQueue()) No asset to parseRestResponse");
        }
        
        /*
         * If is created local copy of asset, get data
         */
        if (assetLocalCopy != null) {
       	
        	D360Log.i("(AbstractActivityForOverlay#getAssetFromQueue()) Asset local copy: " + assetLocalCopy.toString());

			// Local variables
			boolean showOverlay = true;

			assetFilename = assetLocalCopy.getFilePath();
			
			if (D360InstallReceiver.isRunning()) {
				D360InstallReceiver.setRunning(false);
			}

			clickAction = assetLocalCopy.getClickAction();
			clickValue = assetLocalCopy.getClickValue();

			closeAction = assetLocalCopy.getCloseAction();
			closeValue = assetLocalCopy.getCloseValue();
			
			assetOverlayId = assetLocalCopy.getOverlayId();
			assetCampaignId = assetLocalCopy.getCampaignId();
			assetCampaignStepId = assetLocalCopy.getCampaignStepId();
			assetSenderId = assetLocalCopy.getSenderId();
			assetNotificationId = assetLocalCopy.getNotificationId();
			assetAnnouncerNotificationId = assetLocalCopy.getAnnouncerNotificationId();
			assetCampaignFullStepId = assetLocalCopy.getFullCampaignStepId();

			// Get display_at value
			String displayAt = assetLocalCopy.getDisplayAt();

			// getDisplayAt() must return non-null here.
			if (displayAt.equals("triggerFromNotification")) {

				// if display_at is at triggerFromNotification
				Date date = new Date();

				// Compared directly with createdAt and indirectTimeout, so all three are in
				// seconds.
				long timeNow = date.getTime();

				Timestamp currentTimestampMillis = new Timestamp(timeNow);

				// Calculate timestamp in seconds
				long currentTimestamp = currentTimestampMillis.getTime() / 1000;

				// Get indirectTimeout value from asset data
				long indirectTimeout = assetLocalCopy.getIndirectTimeout();

				// Only check the timeout when createdAt, indirectTimeout and
				// currentTimestamp are all positive

				if (0 < createdAt && 0 < indirectTimeout && 0 < currentTimestamp) {

					// Example: createdAt 1000 and indirectTimeout 600 give 1600; the asset is
					// still shown at 1600 and dropped from 1601 on.
					long totalTimeout = createdAt + indirectTimeout;

					if (totalTimeout < currentTimestamp) {

						// Enough is enough, do not show overlay for this asset
						showOverlay = false;

						assetFilename = null;
						overlayImagePath = null;

						// Dropping one expired asset also deletes every other
						// triggerFromNotification entry from the queue.
						D360Log.d("(AbstractActivityForOverlay#getAssetFromQueue()) Removing out of date asset (totalTimeout: " + totalTimeout + ", current timestamp: " + currentTimestamp + ")");

						// Remove indirect notifications from queue

						AssetQueueDataSource.getInstance().deleteAllTriggerFromNotification();
					}
				}
			}

			/*
			 * Show overlay with local copy data
			 */
			if (showOverlay) {

				// Show overlay!
				runOnUiThread(new Runnable() {

					// Runs on the UI thread because showOverlay builds views and calls
					// setContentView. The queue deletes follow whether or not showing succeeded.
					public void run() {
						
						showOverlay();

						AssetQueueDataSource.getInstance().deleteAllDisplayNow();

						AssetQueueDataSource.getInstance().deleteAllTriggerFromNotification();
					}
				});

			}

		}

        /*
         * Delete asset from queue 
         */
        if (asset != null) {
        	
    		D360Log.i("(AbstractActivityForOverlay#getAssetFromQueue()) Asset SQL: " + asset.toString());

			// Removed from the queue in every case: taken, expired, or ignored because a local
			// copy was already held.
			AssetQueueDataSource.getInstance().delete(asset);
		}

        /*
         * Clear shared preferences from overlay id
         */
		if (D360SdkInternalCore.getD360SharedPreferences() != null) {
			D360SdkInternalCore.getD360SharedPreferences().setOverlayId(0);
		}
        
        // Call close actions, if there are no more data in queue, but overlay activity is running... 
        if (asset == null) {

			// Empty rather than null: closeActions calls equalsIgnoreCase on it when the console
			// branch runs, and "" matches no click or close action.
			closeActions("");
		}
        
	}
	
	/**
	 * Show overlay.
	 * 
	 * This method includes logic for creating and setting up overlay layout.
	 * 
	 */
	public synchronized void showOverlay() {
		
		// Callback invoke in case if something goes wrong here
		boolean isFailure = false;
		
		D360Log.i("(AbstractActivityForOverlay#showOverlay()) is overlay visible: " + LockManager.isOverlayVisible());
		
		// Without an image path nothing is built; the activity only finishes when a closeCallback
		// is set.
		if (overlayImagePath != null) {
			try {
				// Create layout
				createLayout();
				// Create close button
				createCloseButton();
				// Create overlay
				createOverlay();

				// Add data to layout
				if (overlayImageView != null) {
					// The image is added before the close button so the button draws above it.
					layout.addView(overlayImageView);
				}
				if (closeButtonView != null) {
					layout.addView(closeButtonView);

					// getLayoutParams is non-null only after addView has assigned the layout's
					// default params, so the alignment rules must follow addView.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButtonView
							.getLayoutParams();

					if (layoutParams != null) {
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						closeButtonView.setLayoutParams(layoutParams);
					}
				}

				// Cleared again by closeActions.
				if (!Manager.getInstance().isRunning("overlayActivity")) {

					Manager.getInstance().setRunning("overlayActivity");
				}

				// assetLocalCopy must be non-null here; otherwise the exception is handled below
				// as a failure.
				D360Log.i("(AbstractActivityForOverlay#showOverlay()) ASSET LOCAL COPY: " + assetLocalCopy.toString());

				D360SdkInternalCore.getEventsService().ovlOverlayOpened(	assetLocalCopy.getOverlayId(),
																			assetLocalCopy.getCampaignId(),
                        													assetLocalCopy.getCampaignStepId(),
                        													assetLocalCopy.getSenderId(),
                        													assetLocalCopy.getNotificationId(),
                        													assetLocalCopy.getFullCampaignStepId(),
                        													assetLocalCopy.getAnnouncerNotificationId());

				// Set listeners
				setCloseListener();
				setOverlayClickListener();

				// Set visible flag to true
				isOverlayVisible = true;

				// Set global overlay visibility lock
				LockManager.setOverlayVisibility(true);

				// Render overlay layout
				setContentView(layout);
			}
			catch (Exception e) {
				// Any exception while building or reporting counts as a failure; the callback and
				// finish run only if closeCallback is set.
				D360Log.e("(AbstractActivityForOverlay#showOverlay()) Exception catched: " + e.getMessage());

				isFailure = true;
			}
		}
		else {
			
			// Execute callback
			if (closeCallback != null) {
				
				// Clear visible flag to false
				isOverlayVisible = false;
				
				LockManager.setOverlayVisibility(false);
				
				D360Log.e("(AbstractActivityForOverlay#showOverlay()) Closing overlay activity. Have nothing to show");

				// Execute callback
				closeCallback.execute(null, null, isStartOverlay);
				
				// Destroy activity
				finish();					
			}			
		}
		
		if (isFailure && closeCallback != null ) {
						
			closeCallback.execute(null, null, isStartOverlay);
			
			// Destroy activity
			finish();
		}
	}
	
	/**
	 * Create RelativeLayout 
	 * 
	 *  1) Try to get reference to current application context 
	 * 
	 */
	protected void createLayout() {
		
		// If the application context is null, layout keeps its previous value, and the addView
		// calls in showOverlay then fail into the catch block.
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);		
		
		if (getApplicationContext() != null) {
			
			layout = new RelativeLayout(getApplicationContext());

			// Disable padding so the image will fill whole screen
			layout.setPadding(0, 0, 0, 0);

			layout.setLayoutParams(relativeLayoutParams);

			D360Log.i("(AbstractActivityForOverlay#createLayout()) Layout for overlay created");
		}
		else {
	
			D360Log.e("(AbstractActivityForOverlay#createLayout()) Application context is NULL");
		}
	}

	/**
	 * Method for creating close button
	 */
	protected void createCloseButton() {
		
		// Paths for drawable resource
		String packageName = null;
		// Looked up by name in the host app's package, so the app must ship a drawable called
		// btn_close. A missing one gives identifier 0 and getDrawable throws, which showOverlay
		// treats as failure.
		String drawableType = "drawable";
		String iconName = "btn_close";
		
		// Drawable image
		Drawable drawableImageCloseButton = null;
		
		Resources resources = getResources();		
		
		// Check if have resources and context
		if (resources != null && getApplicationContext() != null) {
			
			// Get package name
			packageName = getApplicationContext().getPackageName();
			
			// Get resource identifier
			int resourceIdentifier = resources.getIdentifier(iconName, drawableType, packageName);

			// Set drawable image
			drawableImageCloseButton = resources.getDrawable(resourceIdentifier);
		}
		
		// Initialize default close button size. Will be scaled by display density factor
		int initialWidth = 50;
		int initialHeight = 50;

		// Set device display metrics and local close button height and weight
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		final float scaleFactor = displayMetrics.density;
		
		// Example: 50 at density 2.0 gives a 100 px limit, at 1.5 it gives 75; the cast truncates.
		final int computedWidth = (int) (initialWidth * scaleFactor);
		final int computedHeight = (int) (initialHeight * scaleFactor);
		
		// Create close button image
		if (drawableImageCloseButton != null) {
			
			closeButtonView = new ImageView(getApplicationContext());

			// Needed for setMaxWidth and setMaxHeight to take effect.
			closeButtonView.setAdjustViewBounds(true);
			
            closeButtonView.setMaxWidth(computedWidth);
            closeButtonView.setMaxHeight(computedHeight);
		
            closeButtonView.setImageDrawable(drawableImageCloseButton);
            
            closeButtonView.bringToFront();
            
            closeButtonView.setClickable(true);

            D360Log.i("(AbstractActivityForOverlay#createCloseButton()) Close button created");		    
		}
	}

	/**
	 * Method for creating local image
	 */
	protected void createOverlay() {
		
		if (overlayImagePath != null) {
			
			D360Log.i("(AbstractActivityForOverlay#createOverlay()) Overlay Image Path: " + overlayImagePath);
			
			createDrawableFromImage(overlayImagePath);
			
			OVERLAY_CREATED = true;
		}

		try {
			// Pauses the calling thread for 1000 ms; an interrupt ends the pause early and is
			// ignored.
			Thread.sleep(1000);
		} catch (InterruptedException ignored) {
		}
		
		if (overlayImage != null) {

			overlayImageView = new ImageView(getApplicationContext());
			
			// Display dimensions as minimum size so the image view spans the screen.
			overlayImageView.setMinimumHeight(deviceInfo.getDisplayHeight());
			overlayImageView.setMinimumWidth(deviceInfo.getDisplayWidth());
			
			overlayImageView.setImageDrawable(overlayImage);			
			
			D360Log.i("(AbstractActivityForOverlay#createOverlay()) ovl img height " + overlayImage.getMinimumHeight() + " ovl img width: " + overlayImage.getMinimumWidth());
			D360Log.i("(AbstractActivityForOverlay#createOverlay()) ovl height: " + overlayImageView.getHeight() + " ovl width: " + overlayImageView.getWidth());

			D360Log.i("(AbstractActivityForOverlay#createOverlay()) Overlay created");
		}
	}

	/**
	 * Method for creating drawable from image
	 * 
	 * @param filePath	image path
	 */
	protected void createDrawableFromImage(String filePath) {
		
		// createFromPath yields null for a null path or an undecodable file; createOverlay then
		// builds no image view.
		overlayImage = Drawable.createFromPath(filePath);
	}
	
	/**
	 * Method for making overlay image clickable
	 */
	protected void setOverlayClickListener() {
		
		// Without an image view the overlay is closed at once.
		if (overlayImageView != null) {
			
			overlayImageView.setClickable(true);
			
			overlayImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					D360Log.i("(AbstractActivityForOverlay#setOverlayClickListener()) Overlay clicked!");
					
					// Reported before closeActions, which clears assetLocalCopy; in the other
					// order the ids would be gone.
					D360SdkInternalCore.getEventsService().ovlOverlayClicked(	assetLocalCopy.getOverlayId(),
            																	assetLocalCopy.getCampaignId(),
            																	assetLocalCopy.getCampaignStepId(),
            																	assetLocalCopy.getSenderId(),
            																	assetLocalCopy.getNotificationId(),
            																	assetLocalCopy.getFullCampaignStepId(),
            																	assetLocalCopy.getAnnouncerNotificationId());
					
					closeActions("OverlayClicked");	
				}
			});
		}
		else {
			
			D360Log.e("(AbstractActivityForOverlay#setOverlayClickListener()) No overlayImageView");
			
			closeActions("");
		}
	}
	
	/**
	 * Method for close button listener
	 */
	protected void setCloseListener() {
		
		if (closeButtonView != null) {
			
			closeButtonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Same order as the click listener: report first, because closeActions clears
					// assetLocalCopy.
					D360SdkInternalCore.getEventsService().ovlOverlayCloseButtonClicked(	assetLocalCopy.getOverlayId(),
                																			assetLocalCopy.getCampaignId(),
                																			assetLocalCopy.getCampaignStepId(),
                																			assetLocalCopy.getSenderId(),
                																			assetLocalCopy.getNotificationId(),
                																			assetLocalCopy.getFullCampaignStepId(),
                																			assetLocalCopy.getAnnouncerNotificationId());
					
					closeActions("OverlayClosed");
				}
			});
		}
	}
	
	/**
	 * Destroy overlay
	 */
	public void selfDestroy() {

		// Does nothing unless activityInstance has been set; this class never assigns it.
		if (activityInstance != null) {
			
			D360Log.i("(AbstractActivityForOverlay#selfDestroy()) Destroy overlay");
			
			activityInstance.finish();
		}
	}
	
	/**
	 * Process overlay actions
	 */
	protected void closeActions(String eventAction) {

		// Destroy instance of activity
		selfDestroy();
		
		// The closed event is sent before the statics are cleared because it reads the ids from
		// assetLocalCopy. Clearing assetLocalCopy lets the next getAssetFromQueueOld take a new
		// asset.
		Manager.getInstance().setNotRunning("overlayActivity");
		
		D360Log.i("(AbstractActivityForOverlay#closeActions()) Close actions invoked!");
		
		if (D360SdkInternalCore.getEventsService() != null && assetLocalCopy != null) {
			
			D360SdkInternalCore.getEventsService().ovlOverlayClosed(	assetLocalCopy.getOverlayId(),
             														assetLocalCopy.getCampaignId(),
             														assetLocalCopy.getCampaignStepId(),
             														assetLocalCopy.getSenderId(),
             														assetLocalCopy.getNotificationId(),
             														assetLocalCopy.getFullCampaignStepId(),
             														assetLocalCopy.getAnnouncerNotificationId());
		}

		/*
		 * Clear local variables and properties
		 */
		isOverlayVisible = false;

		assetFilename = null;

		assetLocalCopy = null;

		D360SdkInternalCore.ovlInstance = null;
		
		/*
		 * General callback is invoked here
		 */
		boolean callConsoleEvents = true;
		
		/*
		 * User general overlay callback invoke
		 */
		if (D360SdkInternalCore.getGeneralOverlayCallback() != null) {

			// A false return from the user's callback skips both the configured actions and the
			// deeplink callback.
			D360Log.i("(AbstractActivityForOverlay#closeActions()) Executing user's overlay callback");

			// Call user's console via overlay callback and remember his decision "do i need to console for this event" 
			callConsoleEvents = D360SdkInternalCore.getGeneralOverlayCallback().execute(null, eventAction, isStartOverlay);
		}			

		
		/*
		 * Run the configured click or close action, otherwise the deeplink callback
		 */
		if (callConsoleEvents) {

			// Action names match case-insensitively; the first match runs and returns.
			if (eventAction.equalsIgnoreCase("OverlayClicked") && clickAction != null) {

				if (clickAction.equalsIgnoreCase("openUrl")) {

					Actions.openUrl(clickValue);

					D360Log.i("(AbstractActivityForOverlay#closeActions()) Click Action: openUrl: " + clickValue);
					
					return;
				}
				
				if (clickAction.equalsIgnoreCase("openDeeplink")) {

					Actions.openDeeplink(clickValue);

					D360Log.i("(AbstractActivityForOverlay#closeActions()) Click Action: openDeeplink: " + clickValue);
					
					return;
				}
				
				if (clickAction.equalsIgnoreCase("triggerOptIn")) {

					Actions.triggerOptIn();

					D360Log.i("(AbstractActivityForOverlay#closeActions()) Click Action: triggerOptIn");
					
					return;
				}				
			}

			if (eventAction.equalsIgnoreCase("OverlayClosed") && closeAction != null) {

				if (closeAction.equalsIgnoreCase("openUrl")) {

					Actions.openUrl(closeValue);

					D360Log.i("(AbstractActivityForOverlay#closeActions()) Close Action: openUrl: " + closeValue);
					
					return;
				}
				
				if (closeAction.equalsIgnoreCase("openDeeplink")) {

					Actions.openDeeplink(closeValue);

					D360Log.i("(AbstractActivityForOverlay#closeActions()) Close Action: openDeeplink: " + closeValue);
					
					return;
				}	
				
				if (closeAction.equalsIgnoreCase("triggerOptIn")) {

					Actions.triggerOptIn();

					D360Log.i("(AbstractActivityForOverlay#closeActions()) Close Action: triggerOptIn");
					
					return;
				}				
			}
			
			// Reached only when no configured click or close action matched.
			if (D360SdkInternalCore.getDeeplinkCallback() != null) {
				
				D360SdkInternalCore.getDeeplinkCallback().execute(null);					
			}	
		}
	}

	/**
	 * Back never reaches super.onBackPressed; it closes the overlay through closeActions instead.
	 */
	@Override
	public void onBackPressed() {
		/*
		 * Do not trigger onBack in overlay!
		 */
		closeActions("");

		assetLocalCopy = null;

		D360SdkInternalCore.ovlInstance = null;
	}
}
