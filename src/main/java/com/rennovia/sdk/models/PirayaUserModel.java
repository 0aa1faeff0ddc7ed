package com.rennovia.sdk.models;

import java.io.Serializable;

/**
 * Contains the data of the current Piraya user
 * 
 */
public class PirayaUserModel implements Serializable
{
	private String userId;
	private String publicId;
	
	/**
	 * Integer flags: only the value 1 counts as true, and any other value reads as false.
	 */
	private int isNew = 0;
	private int isGuest = 0;
	private FacebookData facebookData;
	private GPlusData gplusData;
	
	private PirayaConnection connections;
	
	private boolean gotWarned = false;
	
	
	
	/**
	 * Inner classes, not static nested ones, so each instance keeps a reference to its enclosing
	 * PirayaUserModel, which is serialized along with it.
	 */
	public class PirayaConnection implements Serializable {
		
		private int hasFacebook;
		private int hasGplus;
		
		/**
		 * Only 1 counts as connected. setHasFacebook can set the Facebook flag, but nothing here
		 * sets hasGplus.
		 */
		public boolean hasFacebook() {
			return hasFacebook == 1;
		}
		
		public void setHasFacebook() {
			hasFacebook = 1;
		}
		
		
		public boolean hasGooglePlus() {
			return hasGplus == 1;
		}
	}
	
	
	public class FacebookData implements Serializable 
	{
		public String id = "";
		public String urlAvatarImage;
		public String firstName;
		public String lastName;
		public String locale;
		public String gender;
		
		public String getUrlAvatarImage() {
			return urlAvatarImage;
		}
		
		public String getId() {
			return id;
		}
		
		public String getFirstName() {
			return firstName;
		}
		
		public String getLastName() {
			return lastName;
		}

		public String getLocale() {
			return locale;
		}

		public String getGender() {
			return gender;
		}
		
	}
	
	public class GPlusData implements Serializable 
	{
		private String id = "";
		
		public String getId() {
			return id;
		}

	}
	
	
	/**
	 * Creates an empty FacebookData on first access, so this never returns null; its id then reads
	 * as an empty string.
	 */
	public FacebookData getFacebookData() {
		if(facebookData == null) {
			facebookData = new FacebookData();
		}
		return facebookData;
	}
	
	/**
	 * Same lazy creation as getFacebookData; a new GPlusData has an empty id.
	 */
	public GPlusData getGPlusData() {
		if(gplusData == null) {
			gplusData = new GPlusData();
		}
		return gplusData;
	}
	
	/**
	 * Unlike the data getters above, this is not lazily created and may return null.
	 */
	public PirayaConnection getConnections() {
		return connections;
	}
	
	public boolean isGotWarned() {
		return gotWarned;
	}
	
	public void setGotWarnedAboutAccountLoose(boolean gotWarned) {
		this.gotWarned = gotWarned;
	}
	
	
	/**
	 * Returns an ID for the current Piraya user
	 * @return user id
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Returns an public ID for the current Piraya user
	 * @return public user id
	 */
	public String getPublicId() {
		return publicId;
	}
	
	
	/**
	 * Checks if user is guest privileged
	 * @return guest privilege
	 */
	public boolean isGuest() {
		return isGuest == 1;
	}
	
	
	/**
	 * Checks if user has never logged in before
	 * @return true if user first login
	 */
	public boolean isNew() {
		return isNew == 1;
	}
	
	
}
