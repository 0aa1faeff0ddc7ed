/*
 * Fetches a promotional overlay from the server, shows its image in a dialog, and opens the offer
 * link once the server confirms a tap. showOverlay resets the static state and starts a chain of
 * background tasks: the initialization response feeds handleOverlayInitialization, which stores
 * offer_id, token and signature and starts the image download, whose bitmap feeds
 * displayOverlayDialog. A tap on the image sends the stored values back in a confirmation request,
 * and a true result closes the dialog and starts a view intent for the offer URL. All state is
 * static, so a new showOverlay call replaces the values of the previous one.
 */
package com.rennovia.sdk.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rennovia.sdk.R;
import com.rennovia.sdk.api.PirayaApi;
import com.rennovia.sdk.api.PirayaApi.ResponseObject;
import com.rennovia.sdk.api.PirayaJSONObjects;
import com.rennovia.sdk.responses.ErrorResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PirayaOverlayHelper {
	/**
	 * Activity from the latest showOverlay call, used for the display size, both dialogs and
	 * starting the offer intent.
	 */
	private static Activity context;
	/**
	 * Offer credentials read from the initialization response and sent back unchanged by the
	 * confirmation request; they are empty strings until that response arrives.
	 */
	private static String token, signature, offer_id, server_id;
	private static Dialog dialog;
	
	public static void showOverlay(Activity context, String server_id, String event) {
		
		if (context == null ) throw new NullPointerException("Context cannot be null");
		if (server_id == null) throw new NullPointerException("ServerId cannot be null");
		if (event == null) throw new NullPointerException("Event cannot be null");
		
		// Clears the previous offer so a confirmation cannot reuse an older token, signature or
		// offer id. An overlay still showing is closed with it, as its buttons act on the static
		// dialog.
		closeOverlay();
		dialog = null;
		PirayaOverlayHelper.context = context;
		PirayaOverlayHelper.token = "";
		PirayaOverlayHelper.signature = "";
		PirayaOverlayHelper.offer_id = "";
		PirayaOverlayHelper.server_id = server_id;
		
		new AsyncOverlayInitialization().execute(event);
	}
	
	
	/**
	 * Sizes the window to the bitmap, clamped per axis to the display: a 1200x800 image on a
	 * 1080x1920 display gives a 1080x800 window.
	 */
	private static void displayOverlayDialog(Bitmap bitmap, final String url) {
		Display display = context.getWindowManager().getDefaultDisplay();
		int width, height;
		if ( display.getWidth() < bitmap.getWidth() )
			width = display.getWidth();
		else
			width = bitmap.getWidth();
		
		if ( display.getHeight() < bitmap.getHeight() )
			height = display.getHeight();
		else
			height = bitmap.getHeight();
		
		dialog = new Dialog(context);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.piraya_dialog_overlay);
		dialog.getWindow().setLayout(width, height);
        ImageView overlay = (ImageView) dialog.findViewById(R.id.imageViewOverlay);
        overlay.setImageBitmap(bitmap);
        overlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TrackingHelper.getInstance().trackAction("usr_click_overlay");
				
				// An empty offer URL makes the tap only dismiss; otherwise the dialog stays open
				// while the confirmation request runs.
				if ( !url.equals("") ) {
					new AsyncOverlayConfirmation().execute(url);
				} else {
					dialog.dismiss();
				}
				
			}
		});
        
        TextView close = (TextView) dialog.findViewById(R.id.btnCloseOverlay);
        close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TrackingHelper.getInstance().trackAction("usr_cls_overlay");
				dialog.dismiss();
				
			}
		});
		
        if ( !dialog.isShowing() ) {
        	TrackingHelper.getInstance().trackAction("usr_shw_overlay");
            dialog.show();
        }
	}
	
	
	/**
	 * False before any overlay has been built and after the dialog is dismissed.
	 */
	public static boolean isOverlayVisible() {
		if ( dialog == null ) return false;
		else
			return dialog.isShowing();
	}
	
	
	private static void closeOverlay() {
		if ( dialog != null && dialog.isShowing() )
			dialog.dismiss();
	}
	
	
	private static void handleOverlayInitialization(ResponseObject responseObject) {
		
		Display display = context.getWindowManager().getDefaultDisplay();
		
		String img_ratio, offer_url = "", img_url = "";
		// Dividing the long side by the short side gives the same ratio in portrait and landscape;
		// 1080x1920 gives 1.778, which differs from 16:9 by 0 and from 4:3 by 0.444, so the 16:9
		// image is chosen. Ties go to 16:9.
		float display_ratio = (float) Math.max(display.getWidth(), display.getHeight()) / Math.min(display.getWidth(), display.getHeight());
		float first_diff = Math.abs(display_ratio - 4f / 3);
		float second_diff = Math.abs(display_ratio - 16f / 9);
		
		
		try {
			
			if ( first_diff < second_diff )
				img_ratio = "4:3";
			else 
				img_ratio = "16:9";
			
			JSONObject result = responseObject.getJson().getJSONObject("result");
			offer_url = result.getString("offer_url");
			JSONArray images = result.getJSONArray("images");
			// The first image whose ratio string matches wins; if none matches, img_url stays
			// empty, new URL("") throws MalformedURLException in the download and no dialog is
			// shown.
			for (int i=0; i < images.length(); i++) {
				JSONObject image_data = images.getJSONObject(i);
				if ( image_data.getString("ratio").equals(img_ratio) ) {
					img_url = image_data.getString("url");
					break;
				}
			}
			
			// A missing key here throws before the download starts, and the catch only prints the
			// trace, so nothing is shown.
			offer_id = result.getString("offer_id");
			token = result.getString("token");
			signature = result.getString("signature");
			new AsyncDownloadImage().execute(offer_url, img_url);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	
	private static void handleOverlayConfirmation(ResponseObject responseObject, String offer_url) {
		try {
			
			// Only a true result opens the offer; false leaves the overlay showing with no
			// message.
			boolean result = responseObject.getJson().getBoolean("result");
			
			if ( result ) {
				
				TrackingHelper.getInstance().trackAction("usr_open_offer_overlay");
				closeOverlay();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer_url)));
				
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
	}
	
	
	/**
	 * Sends the request off the main thread; onPostExecute runs on the main thread, where the UI
	 * handlers are called.
	 */
	private static class AsyncOverlayInitialization extends AsyncTask<String, Void, ResponseObject> {
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
		
		@Override
		protected ResponseObject doInBackground(String... params) {
			
			String event = params[0];
			PirayaApi api = new PirayaApi();
			JSONObject toSend = PirayaJSONObjects.getOverlayInitializationObject(server_id, event);
			ResponseObject responseObject = api.sendRequest(toSend, "overlay/");
			return responseObject;
			
		}
		
		
		@Override
		protected void onPostExecute(ResponseObject responseObject) {
			
			super.onPostExecute(responseObject);
			
			// A type matching neither case is ignored, so nothing is shown.
			int type = responseObject.getType();
			
			// 1: regular output, 0: error
			switch (type) {
			case ResponseObject.TYPE_DATA:
				handleOverlayInitialization(responseObject);
				break;
				
			case ResponseObject.TYPE_ERROR:
				Gson gson = new Gson();
				// The error body is mapped onto ErrorResponse by Gson and shown in a dialog over
				// the stored activity.
				ErrorResponse errorResponse =gson.fromJson(responseObject.getJson().toString(), ErrorResponse.class);
				SuperHelper.showErrorDialog(context, errorResponse);
				break;
	      	 
	      	}	
			
		}
		
	}
	
	
	/**
	 * Takes (offer_url, img_url); offer_url is kept in a field so onPostExecute can pass it to the
	 * dialog.
	 */
	private static class AsyncDownloadImage extends AsyncTask<String, Void, Bitmap> {
		
		String offer_url;
		String img_url;
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			offer_url = params[0];
			img_url = params[1];
			
			try {
				
				URL url = new URL(img_url);
				InputStream in = url.openConnection().getInputStream();
				// The finally block closes the stream whether decoding returns or throws;
				// decodeStream returns null for undecodable data, which onPostExecute treats like
				// a failed download.
				try {
			        Bitmap bmp = BitmapFactory.decodeStream(in);
			        return bmp;
				} finally {
					in.close();
				}
		        
			} catch (MalformedURLException e) {
			
				e.printStackTrace();
			
			} catch (IOException e) {
			
				e.printStackTrace();
			}
			
			return null;
			
		}
		
		
		@Override
		protected void onPostExecute(Bitmap result) {
			
			super.onPostExecute(result);
			
			if ( result != null ) {
				displayOverlayDialog(result, offer_url);
			}
		}
		
	}
	
	
	/**
	 * Takes the offer URL as its only parameter; the request body uses the static token,
	 * signature, offer_id and server_id, so it carries the values from the last initialization.
	 */
	private static class AsyncOverlayConfirmation extends AsyncTask<String, Void, ResponseObject> {
		
		String offer_url;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
		
		@Override
		protected ResponseObject doInBackground(String... params) {
			
			offer_url = params[0];
			PirayaApi api = new PirayaApi();
			JSONObject toSend = PirayaJSONObjects.getOverlayConfirmationObject(token, signature, offer_id, server_id);
			ResponseObject responseObject = api.sendRequest(toSend, "overlay/");
			return responseObject;
			
		}
		
		
		@Override
		protected void onPostExecute(ResponseObject responseObject) {
			
			super.onPostExecute(responseObject);
			
			int type = responseObject.getType();
			
			// 1: regular output, 0: error
			switch (type) {
			case ResponseObject.TYPE_DATA:
				handleOverlayConfirmation(responseObject, offer_url);
				break;
				
			case ResponseObject.TYPE_ERROR:
				Gson gson = new Gson();
				ErrorResponse errorResponse =gson.fromJson(responseObject.getJson().toString(), ErrorResponse.class);
				SuperHelper.showErrorDialog(context, errorResponse);
				break;
	      	 
	      	}	
			
		}
		
	}
	
}
