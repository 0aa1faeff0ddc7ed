/*
 * Collects per-user values as strings through chainable setters that each return the same builder.
 * Every field starts as an empty string, so unset values read as empty rather than null.
 */
package com.rennovia.sdk.sdk;

public class SharedUserDataBuilder {
	public String characterId = "";
	public String level = "";
	public String serverId = "";
	public String username = "";
	public String language = "";
	public String paidUser = "";
	
	public SharedUserDataBuilder setCharacterId(String characterId) {
		this.characterId = characterId;
		return this;
	}
	
	public SharedUserDataBuilder setLevel(String level) {
		this.level = level;
		return this;
	}
	
	public SharedUserDataBuilder setServerId(String serverId) {
		this.serverId = serverId;
		return this;
	}
	
	public SharedUserDataBuilder setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public SharedUserDataBuilder setLanguage(String language) {
		this.language = language;
		return this;
	}
	
	/**
	 * Stored as "1" for true and "0" for false. Until this is called, paidUser stays empty.
	 */
	public SharedUserDataBuilder setPaidUser(boolean isPaidUser) {
		this.paidUser = isPaidUser ? "1" : "0";
		return this;
	}	
}
