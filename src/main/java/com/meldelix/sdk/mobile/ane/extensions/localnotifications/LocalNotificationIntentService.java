package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class LocalNotificationIntentService extends IntentService {
	
	/**
	 * Set by RegisterLocalNotificationCallback; while it is unset, an empty ID is sent.
	 */
	public static String cbID = null;
	
	// Class name of the activity that last queued a notification
	public static String mainActivityClassName = null;
	
	public LocalNotificationIntentService() {
		super("com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService");
	}
	
	  /**
	   * The IntentService calls this method from the default worker thread with
	   * the intent that started the service. When this method returns, IntentService
	   * stops the service, as appropriate.
	   */
	  @SuppressLint("NewApi")
	@Override
	  public final void onHandleIntent(Intent intent) {
		Bundle context = intent.getExtras();
		Context ctx = this.getApplicationContext();
				
		// Process state is read before any callback work, so the check reflects the moment the
		// notification fired.
		boolean isAppInForeground = isAppInForeground(ctx);
		boolean isAppVisible = isAppVisible(ctx);
				
		// A null instance means the extension context is not loaded, so the payload goes to the
		// activity started below.
		if(ZdkANEContext.instance != null) {
			try {
				// Make a copy of the userinfo parameter
				String userinfo = context.getString("userinfo");

				// Convert to JSONObject
				JSONObject jObject = new JSONObject(userinfo);
				Log.i("LocalNotification", "The notification cb id: " + cbID + " with payload: " + jObject.toString());
				
				// Client proxy
				Utilities.callCallback(ZdkANEContext.instance, 
						(cbID == null ? "" : cbID), 
						jObject, 
						0, 
						"");
			} catch (JSONException e) {
				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
			} 
		}
		else {
			Log.d("LocalNotificationIntentService::onHandleIntent", "App is not running");
		}

		// The activity is launched when no context took the payload, or when the process is neither
		// foreground nor visible; with Android's distinct importance levels, at most one is true.
		if(ZdkANEContext.instance == null || (isAppInForeground == false && isAppVisible == false)) {
			// The action is the package name plus ".NOTIFICATION", limited to this package;
			// NEW_TASK is required to start an activity from a service context.
			Intent notificationIntent = new Intent(ctx.getPackageName() + ".NOTIFICATION");
			notificationIntent.setPackage(ctx.getPackageName());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// RegisterLocalNotificationCallback reads it from the launch intent
			if(ZdkANEContext.instance == null) {
				notificationIntent.putExtra("userinfo", context.getString("userinfo"));
			}
			ctx.startActivity(notificationIntent);
		}
		
		Log.d("LocalNotificationIntentService::onHandleIntent", "Intent: " + intent.toString());
  }

	@SuppressLint({
			"NewApi", 
			"NewApi", 
			"NewApi", 
			"NewApi"
			})
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private boolean isAppInForeground(Context context) {		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list counts as not in the foreground.
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isAppVisible(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
