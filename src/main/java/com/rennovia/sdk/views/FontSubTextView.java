package com.rennovia.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rennovia.sdk.factories.FontFactory;

/**
 * TextView for layouts that draws its text in the SDK's narrow font.
 */
public class FontSubTextView extends TextView {

	public FontSubTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontFactory.getSkinny(context));
	}
}
