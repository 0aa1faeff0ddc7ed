package com.rennovia.sdk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Patterns;

import com.rennovia.sdk.error.ErrorHandler;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.responses.ErrorResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the SDK's screens: input checks, error dialogs, intents and resources.
 */
public class SuperHelper {

	public static boolean isUrlValid(String url) {
		return url != null && Patterns.WEB_URL.matcher(url).matches();
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Shows the title and body that ErrorHandler maps for the response's error, or the generic
	 * message when there is none. Nothing is shown when ErrorHandler gives two empty strings.
	 */
	public static void showErrorDialog(Context context, ErrorResponse errorResponse) {
		String[] message = ErrorHandler.getErrorMessage(context, errorResponse != null ? errorResponse.error : null);
		if (message[0].length() > 0 || message[1].length() > 0) {
			showErrorDialog(context, message[0], message[1]);
		}
	}

	public static void showErrorDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	public static void startEmailIntent(Activity activity, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	/**
	 * Copies the raw font resource to the cache folder once and loads it from there. Returns null
	 * when it cannot be read.
	 */
	public static Typeface getFontFromRes(Context context, int rawId) {
		File file = new File(context.getCacheDir(), "font_" + rawId + ".ttf");
		try {
			if (!file.exists()) {
				InputStream in = context.getResources().openRawResource(rawId);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			}
			return Typeface.createFromFile(file);
		} catch (Exception e) {
			CustomLog.e("Font could not be loaded: " + e.getMessage());
			return null;
		}
	}

	public static String getAppVersionName(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
