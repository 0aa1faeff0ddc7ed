/*
 * Marks an EditText valid or invalid by showing a check or cross icon at its right end, and checks
 * that a password length lies within the configured bounds.
 */
package com.rennovia.sdk.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import com.rennovia.sdk.R;
import com.rennovia.sdk.constants.SettingsConstants;

public class UiHelper {

	public static void setEditTextValid(Context context, EditText et) {

		if(et != null) {

			if (et.getCompoundDrawables() != null && et.getCompoundDrawables().length > 0) {

				// getCompoundDrawables() is ordered left, top, right, bottom. Only the left one is
				// kept: the right one becomes the icon, and top and bottom are cleared.
				Drawable drawable = et.getCompoundDrawables()[0];
				et.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
						context.getResources().getDrawable(R.drawable.correct), null);
			}

		}

	}

	public static void setEditTextInvalid(Context context, EditText et) {

		if(et != null) {

			if (et.getCompoundDrawables() != null && et.getCompoundDrawables().length > 0) {

				Drawable drawable = et.getCompoundDrawables()[0];
				et.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
						context.getResources().getDrawable(R.drawable.incorrect_icon), null);

			}

		}

	}

	public static boolean isPasswordValid(String password) {

		// Both bounds are inclusive. A null password throws NullPointerException.
		if(password.length() < SettingsConstants.PASSWORD_MIN_LENGTH || password.length() > SettingsConstants.PASSWORD_MAX_LENGTH) {
			return false;
		}

		return true;
	}

}
