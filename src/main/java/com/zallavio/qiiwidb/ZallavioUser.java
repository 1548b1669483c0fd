/*
 * Keeps the signed-in user in one static field and mirrors it to a private preferences file as a
 * small JSON object that holds only the user id. initialize reads that JSON back at startup and,
 * when both a user and an installation exist, attaches the user to the installation.
 * setCurrentUser writes or removes the stored entry and then replaces the field, so getCurrentUser
 * answers from memory without reading storage.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: stored in shared preferences and loaded again on later launches; null
 * while nobody is signed in.
 */
public class ZallavioUser {
	/**
	 * volatile, so a user set on one thread is visible to getCurrentUser on any other thread.
	 */
	private static volatile ZallavioUser currentUser;
	private static final String currentUserFileName = "ZallavioDBCurrentUserFileName";
	private static final String currentUserDataKey = "currentUser_1.0.0";
	private String userId;
	
	public ZallavioUser(String userId){
		this.userId = userId;
	}
	
	public static ZallavioUser getCurrentUser(){
		return currentUser;
	}
	
	public static void initialize(){
		SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(ZallavioUser.currentUserFileName, Context.MODE_PRIVATE);
		String currentUserJson = settings.getString(currentUserDataKey, null);
		
		// Reset first, so a missing key or stored JSON without a readable userId leaves nobody
		// signed in instead of keeping a user from an earlier call.
		currentUser = null;
		if(currentUserJson != null){
			try {
				JSONObject userJSON = new JSONObject(currentUserJson);
				currentUser = new ZallavioUser(userJSON.getString("userId"));
			} catch (JSONException e) {
			}
		}
		
		if(currentUser != null && ZallavioInstallation.getCurrentInstallation() != null){
			ZallavioInstallation.getCurrentInstallation().setUser(currentUser);
		}
	}
	
	/**
	 * Stores the user as the signed-in one; null signs out.
	 */
	public static void setCurrentUser(ZallavioUser user){
		SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(ZallavioUser.currentUserFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if(user == null){
			editor.remove(currentUserDataKey);
		} else {
			try {
				JSONObject userJSON = new JSONObject();
				userJSON.put("userId", user.getUserId());
				editor.putString(currentUserDataKey, userJSON.toString());
			} catch (JSONException e) {
			}
		}
		// commit writes synchronously on the calling thread before the in-memory user is replaced.
		editor.commit();
		
		currentUser = user;
	}
	
	public String getUserId(){
		return this.userId;
	}
}
