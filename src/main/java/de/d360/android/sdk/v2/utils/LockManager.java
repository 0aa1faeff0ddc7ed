/*
 * Process-wide static flags for whether the request service has started, whether an overlay is
 * visible and whether first-start operations are in progress. Each accessor logs the value it
 * reads or writes.
 */
package de.d360.android.sdk.v2.utils;

public class LockManager {
	/**
	 * Public, so code elsewhere can write these directly and skip both the logging and the
	 * synchronized accessors.
	 */
	public static boolean REQUEST_SERVICE_STARTED = false;
	public static boolean IS_OVERLAY_VISIBLE = false;
	public static boolean PERFORMING_FIRST_START_OPERATIONS = false;
	
	/**
	 * Synchronized on the LockManager class, like its setter; the overlay and first-start
	 * accessors are not synchronized.
	 */
	public synchronized static boolean isRequestServiceStarted() {
		D360Log.d("(LockManager#isRequestServiceStarted()): " + (REQUEST_SERVICE_STARTED ? "true" : "false"));
		return REQUEST_SERVICE_STARTED;
	}

	public synchronized static void setRequestServiceStarted(boolean requestServiceStarted) {
		D360Log.d("(LockManager#setRequestServiceStarted()): " + (requestServiceStarted ? "true" : "false"));
		REQUEST_SERVICE_STARTED = requestServiceStarted;
	}
	
	public static boolean isOverlayVisible() {
		D360Log.i("(LockManager#isOverlayVisible()) Is overlay visible: " + String.valueOf(IS_OVERLAY_VISIBLE));
		return IS_OVERLAY_VISIBLE;
	}

	public static void setOverlayVisibility(boolean overlayVisible) {
		D360Log.d("(LockManager#setOverlayVisibility()) Set overlay visibility: " + (overlayVisible ? "YES" : "NO"));
		IS_OVERLAY_VISIBLE = overlayVisible;
	}
		
	public static void setPerformingFirstStartOperations(boolean firstStarting) {
		D360Log.d("(LockManager#setPerformingFirstStartOperations()) Set performing first start operations: " + String.valueOf(firstStarting));
		PERFORMING_FIRST_START_OPERATIONS = firstStarting;
	}
	
	public static boolean isPerformingFirstStartOperations() {
		D360Log.d("(LockManager#isPerformingFirstStartOperations()) Performing first start operations: " + String.valueOf(PERFORMING_FIRST_START_OPERATIONS));
		return PERFORMING_FIRST_START_OPERATIONS;
	}
}
