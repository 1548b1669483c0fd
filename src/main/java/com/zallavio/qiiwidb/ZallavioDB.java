/*
 * Keeps the application context and server host in static fields for the library and starts
 * installation and user setup; either initialize must run first, as later calls dereference the
 * stored context.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ZallavioDB {
	public static final String TAG = "ZallavioDB";
	private static Context applicationContext;
	private static String hostName;

	/**
	 * Context and host are set first because ZallavioInstallation.initialize reads both.
	 */
	public static void initialize(Context applicationContext, String hostName, boolean huale){
		ZallavioDB.applicationContext = applicationContext;
		ZallavioDB.hostName = hostName;
		ZallavioInstallation.initialize(huale);	
		ZallavioUser.initialize();
	}

	public static void initialize(Context applicationContext, String hostName){
		ZallavioDB.applicationContext = applicationContext;
		ZallavioDB.hostName = hostName;
		ZallavioInstallation.initialize();	
		ZallavioUser.initialize();
	}	
	
	public static Context getApplicationContext(){
		return applicationContext;
	}

	public static String getHostName() {
		return hostName;
	}
	
	/**
	 * True if mobile or Wi-Fi reports connected; a null NetworkInfo counts as not connected.
	 */
	public static boolean IsDataAvailable() {
	    ConnectivityManager conxMgr = (ConnectivityManager) (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE));

	    NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	    return (   ( mobileNwInfo != null && mobileNwInfo.isConnected() ) ||
	            ( wifiNwInfo != null && wifiNwInfo.isConnected() )
	        );
	}
}
