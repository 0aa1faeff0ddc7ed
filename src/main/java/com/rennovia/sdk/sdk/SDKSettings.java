/*
 * Holds the SDK's configuration as a Serializable value object: API keys, social and store URLs,
 * image and color resources, and Helpshift credentials. Each setter stores one value and returns
 * the same instance, so calls can be chained. parseFromXml fills most fields in one pass from the
 * host app's own string, drawable and color resources, looked up by name in the app's package. The
 * Google URL is set only through its setter.
 */
package com.rennovia.sdk.sdk;

import android.content.Context;

import java.io.Serializable;

public class SDKSettings implements Serializable {

	public String apiKey;
	public String emailSupport;
	public String urlGoogle;
	public String urlFacebook;
	public String urlTwitter;
	/**
	 * The three image fields hold drawable resource ids, not loaded images, and stay 0 when the
	 * drawable is not found by parseFromXml.
	 */
	public int resDefaultBackground;
	public int resLogo;
	public int resStartBackground;
	public String facebookAppId;
	/**
	 * Unlike the image fields, this holds a resolved color value rather than a resource id.
	 */
	public int startBackgroundColor;
	/**
	 * Private, unlike the other fields: it is written by setTrackingShortcut and read back through
	 * getTrackingUrl.
	 */
	private String trackingUrl;
	public String playStoreUrl;
	
	//HELPSHIFT
	public String apiKeyHelpshift;
	public String domainHelpshift;
	public String appIdHelpshift;
	
	public SDKSettings setAPIKEY(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}
	
	public SDKSettings setGooglePlusUrl(String urlGoogle) {
		this.urlGoogle = urlGoogle;
		return this;
	}
	
	@Deprecated
	public SDKSettings setSupportMail(String emailSupport) {
		this.emailSupport = emailSupport;
		return this;
	}
	
	public SDKSettings setFacebookUrl(String urlFacebook) {
		this.urlFacebook = urlFacebook;
		return this;
	}
	
	public SDKSettings setTwitterUrl(String urlTwitter) {
		this.urlTwitter = urlTwitter;
		return this;
	}
	
	public SDKSettings setDefaultBackgroundImage(int resDefaultBackground) {
		this.resDefaultBackground = resDefaultBackground;
		return this;
	}
	
	public SDKSettings setLogoImage(int resLogo) {
		this.resLogo = resLogo;
		return this;
	}
	
	public SDKSettings setStartscreenBackgroundImage(int resStartBackground) {
		this.resStartBackground = resStartBackground;
		return this;
	}
	
	public SDKSettings setFacebookAppId(String facebookId) {
		this.facebookAppId = facebookId;
		return this;
	}
	
	/**
	 * Sets the background color for the right pane of the start screen.
	 */
	public SDKSettings setStartscreenRightPaneBackgroundColor(int color) {
		this.startBackgroundColor = color;
		return this;
	}
	
	public SDKSettings setTrackingShortcut(String trackingUrl) {
		this.trackingUrl = trackingUrl;
		return this;
	}
	
	public String getTrackingUrl() {
		return trackingUrl;
	}
	
	public SDKSettings setPlayStoreUrl(String playstoreUrl) {
		this.playStoreUrl = playstoreUrl;
		return this;
	}
	
	//HELPSHIFT
	public SDKSettings setApiKeyHelpshift(String apiKeyHelpshift) {
		this.apiKeyHelpshift = apiKeyHelpshift;
		return this;
	}
	
	public SDKSettings setDomainHelpshift (String domainHelpshift) {
		this.domainHelpshift = domainHelpshift;
		return this;
	}
	
	public SDKSettings setAppIdHelpshift (String appIdHelpshift) {
		this.appIdHelpshift = appIdHelpshift;
		return this;
	}
	
	/**
	 * Each id comes from getIdentifier, which returns 0 for a missing name. getString and getColor
	 * throw Resources.NotFoundException for id 0. The app must therefore define every
	 * non-Helpshift string resource listed here, plus the color, or this call fails partway with
	 * some fields already set.
	 */
	public SDKSettings parseFromXml(Context ctx) {
		String packagename = ctx.getPackageName();
		int api_key_id = ctx.getResources().getIdentifier("piraya_api_key", "string", packagename);
		int fb_app_id_id = ctx.getResources().getIdentifier("facebook_id", "string", packagename);
		int tracking_shortcut_id = ctx.getResources().getIdentifier("piraya_tracking_shortcut", "string", packagename);
		
		int support_mail_id = ctx.getResources().getIdentifier("support_mail", "string", packagename);
		int url_facebook_id = ctx.getResources().getIdentifier("facebook_url", "string", packagename);
		int url_twitter_id = ctx.getResources().getIdentifier("twitter_url", "string", packagename);
		int url_playstore_id = ctx.getResources().getIdentifier("playstore_url", "string", packagename);
		
		//HELPSHIFT
		int apiKeyHS_id = ctx.getResources().getIdentifier("api_key_helpshift", "string", packagename);
		int domainHS_id = ctx.getResources().getIdentifier("domain_helpshift", "string", packagename);
		int appIdHS_id = ctx.getResources().getIdentifier("app_id_helpshift", "string", packagename);
		
		
		int logoIcon = ctx.getResources().getIdentifier("logo_image", "drawable", packagename);
		int defaultBackgroundImage = ctx.getResources().getIdentifier("default_background_image", "drawable", packagename);
		int startscreenBackgroundImage = ctx.getResources().getIdentifier("startscreen_background_image", "drawable", packagename);
		int startscreenRightPaneBackgroundColor = ctx.getResources().getIdentifier("startscreen_rightpane_backgroundcolor", "color", packagename);
		
		
		setAPIKEY(ctx.getResources().getString(api_key_id));
		setFacebookAppId(ctx.getResources().getString(fb_app_id_id));
		setTrackingShortcut(ctx.getResources().getString(tracking_shortcut_id));
		
		// setSupportMail is deprecated, yet it is still filled from the support_mail string here.
		setSupportMail(ctx.getResources().getString(support_mail_id));
		setFacebookUrl(ctx.getResources().getString(url_facebook_id));
		setTwitterUrl(ctx.getResources().getString(url_twitter_id));
		setPlayStoreUrl(ctx.getResources().getString(url_playstore_id));
		
		// Drawable ids are stored as looked up, so a missing drawable leaves 0 instead of
		// throwing.
		setLogoImage(logoIcon);
		setDefaultBackgroundImage(defaultBackgroundImage);
		setStartscreenBackgroundImage(startscreenBackgroundImage);
		// The color is turned into its value now. A start pane color resource that resolves to red
		// is stored as that color's int, not as the resource id.
		setStartscreenRightPaneBackgroundColor(ctx.getResources().getColor(startscreenRightPaneBackgroundColor));
		
		//HELPSHIFT
		if (apiKeyHS_id > 0)
			setApiKeyHelpshift(ctx.getResources().getString(apiKeyHS_id));
		
		// As with the API key above, each Helpshift value is read only when its id is positive. A
		// missing resource leaves that field null instead of throwing.
		if (domainHS_id > 0)
			setDomainHelpshift(ctx.getResources().getString(domainHS_id));
		
		if (appIdHS_id > 0)
			setAppIdHelpshift(ctx.getResources().getString(appIdHS_id));
		
		return this;
	}
}
