/*
 * Gives the device a persistent installation id and reports it to the server. initialize loads the
 * id from private SharedPreferences, or builds one from the Android ID, the time and random
 * numbers, then stores it and keeps it in a static field. It posts the id when a network is up.
 * The instance methods send HTTPS POSTs to scripts on the configured host to register the install,
 * link a user, and add or remove a push token, and they ignore the responses. ZallavioDB must be
 * initialized first, since every request reads its context and host.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZallavioInstallation {
	private static ZallavioInstallation currentInstallation;
	private static final String currentInstallationFileName = "ZallavioDBCurrentInstallationFileName";
	/**
	 * Preferences key holding the JSON object with the installationId field; changing it makes
	 * existing installs generate a new id.
	 */
	private static final String currentInstallationDataKey = "currentInstallation_1.0.0";
	private String installationId;
	/**
	 * Set only through setUser; saveInstallationUserInBackground reads it.
	 */
	private ZallavioUser user;
	
	public ZallavioInstallation(String installationId){
		this.installationId = installationId;
	}
	
	public static ZallavioInstallation getCurrentInstallation(){
		return currentInstallation;
	}
	
	/**
	 * Runs on every start, so an install that was offline when first created is reported on a
	 * later launch.
	 */
	public static void initialize(boolean huale){
		SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(ZallavioInstallation.currentInstallationFileName, Context.MODE_PRIVATE);
		String currentInstallationJson = settings.getString(currentInstallationDataKey, null);
		
		// A stored value that fails to parse is swallowed and replaced by a fresh id, like no
		// stored value at all.
		currentInstallation = null;
		if(currentInstallationJson != null){
			try {
				JSONObject installationJSON = new JSONObject(currentInstallationJson);
				currentInstallation = new ZallavioInstallation(installationJSON.getString("installationId"));
			} catch (JSONException e) {			
			}
		}
		if(currentInstallation == null){
			String device_id = Settings.Secure.getString(ZallavioDB.getApplicationContext().getContentResolver(),
	                Settings.Secure.ANDROID_ID);
			
	    	Date d = new Date();	    	
	    	String myId = null;
	    	
			try {				
				// Two SHA-1 hex digests of the same inputs in different order are joined, so a
				// successful id is 80 hex characters (2 digests × 20 bytes × 2 chars); if hashing
				// throws, myId stays null.
				myId = SHA1(device_id + d.getTime() + d.toString() +  (Math.random() * 1000)) + SHA1(d.getTime() + d.toString() +  (Math.random() * 1000) + device_id);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			}
	    	
			try {
				JSONObject installationJSON = new JSONObject();
				installationJSON.put("installationId", myId);			
				
				SharedPreferences.Editor editor = settings.edit();
	  			editor.putString(currentInstallationDataKey, installationJSON.toString());	  			
	  			// commit writes synchronously, so the id is on disk before the instance is built
	  			// and posted.
	  			editor.commit();
			} catch (JSONException e) {
			}
			
			currentInstallation = new ZallavioInstallation(myId);
		}
		
		// Without a connection nothing is sent now; the next initialize tries again.
		if(ZallavioDB.IsDataAvailable()){
			currentInstallation.saveInBackground(huale);
		}
	}
	
	public static void initialize(){
		ZallavioInstallation.initialize(false);
	}
	
	public ZallavioUser getUser(){
		return user;
	}
	
	public void setUser(ZallavioUser zallavioUser){
		this.user = zallavioUser;
	}
	
	/**
	 * A true huale adds a huale=1 form field; app_version falls back to "?" when the package
	 * lookup fails.
	 */
	public void saveInBackground(boolean huale){		
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/save-install.php";		
		
		url.Params = new ArrayList<>();
		
		String version="?";
		try {
			PackageInfo pInfo = ZallavioDB.getApplicationContext().getPackageManager().getPackageInfo(ZallavioDB.getApplicationContext().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {			
		}
		url.Params.add(new BasicNameValuePair("device_id", this.getInstallationId()));
		url.Params.add(new BasicNameValuePair("device_locale", Locale.getDefault().getLanguage()));
		url.Params.add(new BasicNameValuePair("app_version", version));
		url.Params.add(new BasicNameValuePair("device_type", "ANDROID"));

		if(huale){
			url.Params.add(new BasicNameValuePair("huale", "1"));
		}
								
		HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>(){	
			@Override
	         public void onTaskComplete(String result, String callback) {
	     	      //do nothing
	         }
		});
		
		saveTask.execute(url);
	}
	
	/**
	 * Precondition: setUser must have supplied a user, since its id is read here.
	 */
	public void saveInstallationUserInBackground(){		
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/set-installation-user.php";		
		
		url.Params = new ArrayList<>();			
	
		url.Params.add(new BasicNameValuePair("device_id", this.getInstallationId()));
		url.Params.add(new BasicNameValuePair("user_id", user.getUserId() + ""));
				
		HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>(){	
			@Override
	         public void onTaskComplete(String result, String callback) {
	     	      //do nothing
	         }
		});
		
		saveTask.execute(url);
	}
	
	public void saveGCMId(String GCMId, boolean huale){
		// Unlike saveInBackground, the token calls check connectivity themselves and drop the
		// request when offline.
		if(ZallavioDB.IsDataAvailable()){
			PostURL url = new PostURL();
			// Here huale travels as a query parameter on the URL, not as a form field as in
			// saveInBackground.
			if(!huale){
				url.Url = "https://" + ZallavioDB.getHostName() + "/register-gcm-token.php";
			} else {
				url.Url = "https://" + ZallavioDB.getHostName() + "/register-gcm-token.php?huale=1";
			}
			
			url.Params = new ArrayList<>();			
		
			url.Params.add(new BasicNameValuePair("device_id", this.getInstallationId()));
			url.Params.add(new BasicNameValuePair("gcm_token", GCMId));
	 				
			HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>(){	
				@Override
		         public void onTaskComplete(String result, String callback) {
		     	   //do nothing
		         }
			});
			
			saveTask.execute(url);
		}
	}
	
	public void saveGCMId(String GCMId){
		saveGCMId(GCMId, false);
	}
	
	public void removeGCMId(String GCMId){
		if(ZallavioDB.IsDataAvailable()){
			PostURL url = new PostURL();
			url.Url = "https://" + ZallavioDB.getHostName() + "/unregister-gcm-token.php";
			
			url.Params = new ArrayList<>();			
		
			url.Params.add(new BasicNameValuePair("device_id", this.getInstallationId()));
			url.Params.add(new BasicNameValuePair("gcm_token", GCMId));
	 				
			HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>(){	
				@Override
		         public void onTaskComplete(String result, String callback) {
		     	      //do nothing
		         }
			});
			
			saveTask.execute(url);
		}
	}
	
	public String getInstallationId(){
		return this.installationId;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; 0xA3 gives "a3".
	 */
	private static String convertToHex(byte[] data) { 	
		StringBuffer buf = new StringBuffer();
    	int len = data.length;
    	
		for (int i = 0; i < len; i++) {
			// The mask drops the sign bits from the byte's promotion to int, so byte -1 yields 15
			// ('f') instead of a negative nibble.
			int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs twice per byte: the first pass prints the high nibble, then halfbyte is
            // reloaded with the low nibble for the second.
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                	buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = (data[i] & 0x0F);
            }
            while(++two_halfs < 2);
        }
    return buf.toString();
}
	public static String SHA1(String text)
	          throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    // ISO-8859-1 maps each char to one byte, so text.length() equals the byte count passed to
	    // update.
	    md.update(text.getBytes("iso-8859-1"), 0, text.length());
	    byte[] sha1hash = md.digest();	
	    return convertToHex(sha1hash); 
	}
}
