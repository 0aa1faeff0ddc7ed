/*
 * Snapshot of game-side user details, copied from a builder and exposed only through getters;
 * every value is a string, including level and the paid-user flag.
 */
package com.rennovia.sdk.models;

import com.rennovia.sdk.sdk.SharedUserDataBuilder;

public class SharedUserDataModel {

	
	private String characterId;
	private String level;
	private String serverId;
	private String username;
	private String language;
	private String paidUser;
	
	
	/**
	 * Takes the builder's values as they are at this moment, so later changes to the builder do
	 * not reach this model; fields left null stay null.
	 */
	public SharedUserDataModel(SharedUserDataBuilder sharedUserDataBuilder) {
		characterId = sharedUserDataBuilder.characterId;
		level = sharedUserDataBuilder.level;
		serverId = sharedUserDataBuilder.serverId;
		username = sharedUserDataBuilder.username;
		language = sharedUserDataBuilder.language;
		paidUser = sharedUserDataBuilder.paidUser;
	}
	
	
	public String getCharacterId() {
		return characterId;
	}
	
	public String getLevel() {
		return level;
	}
	
	public String getServerId() {
		return serverId;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getPaidUser() {
		return paidUser;
	}
	
}
