package com.zallavio.wordsinapic.sweden.models;

/**
 * A Facebook friend; friends who play sort before the others, then by name.
 */
public class FacebookUser implements Comparable<FacebookUser> {
	public String Name;
	public String UserId;
	public boolean Installed;

	public FacebookUser() {
	}

	public FacebookUser(String userId, String name) {
		this.UserId = userId;
		this.Name = name;
	}

	@Override
	public int compareTo(FacebookUser other) {
		// Friends who have installed the game sort first, whatever their names.
		if (Installed != other.Installed) {
			return Installed ? -1 : 1;
		}
		// A null name counts as "". Case is ignored, so "anna" and "Anna" compare as 0.
		String name = Name == null ? "" : Name;
		return name.compareToIgnoreCase(other.Name == null ? "" : other.Name);
	}
}
