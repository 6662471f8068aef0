/*
 * Turns incoming Parse push payloads into system notifications and replaces the superclass's push
 * handling, since it never calls super. onPushReceive parses the JSON string stored under
 * "com.parse.Data" and only posts a notification when it holds an "alert". An object-valued alert
 * is localized through a string resource named by its loc_key, formatted with the first loc_args
 * entry. A plain string alert is shown as is. The tap target depends on whether the app reports
 * itself in the foreground: a detail screen chosen by "type", the main screen, or the splash
 * screen carrying the push data for later routing.
 */
package com.dranonex.dranonex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {
	
	/**
	 * Constant names must match the payload's "type" string exactly, because Type.valueOf looks
	 * them up by name and case; "Like" or "share" would not resolve.
	 */
	private enum Type {
		comment,
		follow,
		like,
		notification
	}

	/**
	 * Builds at most one notification per push; a missing required JSON field raises
	 * JSONException, which ends the method before anything is posted.
	 */
	@SuppressWarnings("unused")
	@Override
    public void onPushReceive(Context context, Intent intent) {
		
		// One generator supplies both the PendingIntent request codes and the notification ids, so
		// each notification from this push gets a random id instead of replacing a previous one.
		Random rnd = new Random();
    	
    	try {
    		// A broadcast without extras carries no payload, so nothing is shown.
    		if(intent.getExtras() != null) {
    			
    			JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
    			// Payloads without an alert produce no notification at all.
    			if(jsonObject.has("alert")) {
    				// True only when the alert value is itself a JSONObject; for example
    				// {"alert":"Hi"} yields a String and takes the plain-text branch below, while
    				// {"alert":{"loc_key":"k","loc_args":["x"]}} takes this one.
    				if(jsonObject.opt("alert").getClass().isInstance(new JSONObject())) {
    					// Foreground pushes open their target screen directly; background pushes
    					// go through the splash screen instead.
    					if(((Application) context.getApplicationContext()).isInForeground()){
    						
	    	    			// this is an activity notification
    						switch(Type.valueOf(jsonObject.getString("type"))){
    						
	    						// Follow pushes only read objectId for the tap target, unlike the
	    						// photo cases that also require "user".
	    						case follow:
		    						// User is following you
		    						Intent followUserDetail = new Intent(context, UserDetailActivity.class);
		    						// getString throws JSONException when objectId is absent,
		    						// which aborts the whole push.
		    						followUserDetail.putExtra("objectId", jsonObject.getString("objectId"));
		    						// NEW_TASK is needed because the activity is started from a
		    						// broadcast receiver context, not from an activity.
		    						followUserDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    						NotificationManager followNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    						NotificationCompat.Builder followBuilder = new NotificationCompat.Builder(context);
		    						followBuilder.setAutoCancel(true);
		    						// A random request code gives each notification its own
		    						// PendingIntent, so a tap opens its own extras.
		    						followBuilder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), followUserDetail, 0));
		    						// The text is built in two steps: getIdentifier turns loc_key
		    						// into a string resource id in this package, and getString
		    						// formats that resource with loc_args[0]. With loc_key "k" and
		    						// loc_args ["x"], a resource "%1$s followed you" would read "x
		    						// followed you". An unknown key gives id 0, and getString then
		    						// throws a resources not-found error.
		    						followBuilder.setContentText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0)));
		    						followBuilder.setContentTitle("DranoNex");
		    						followBuilder.setSmallIcon(R.drawable.ic_notify_push);
		    						followBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		    						// The expanded style repeats the same formatted text so long
		    						// messages are not cut off when the notification is opened.
		    						followBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0))));
		    						// A random id keeps this notification separate from earlier
		    						// ones rather than updating them.
		    						followNotificationManager.notify(rnd.nextInt(), followBuilder.build());
		    						break;
    						
	    						// Like pushes open the photo detail screen and need both objectId
	    						// and user in the payload.
	    						case like:
									
		    						// User likes your picture
		    						Intent likeIntent = new Intent(context, PhotoDetailActivity.class);
		    						likeIntent.putExtra("objectId", jsonObject.getString("objectId"));
		    						likeIntent.putExtra("user", jsonObject.getString("user"));
		    						likeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    						NotificationManager likeNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    						NotificationCompat.Builder likeBuilder = new NotificationCompat.Builder(context);
		    						likeBuilder.setAutoCancel(true);
		    						likeBuilder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), likeIntent, 0));
		    						likeBuilder.setContentText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0)));
		    						likeBuilder.setContentTitle("DranoNex");
		    						likeBuilder.setSmallIcon(R.drawable.ic_notify_push);
		    						likeBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		    						likeBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0))));
		    						likeNotificationManager.notify(rnd.nextInt(), likeBuilder.build());
		    						break;
    						
 	    						// Built the same way as the like case, with the same target screen
 	    						// and the same two required fields.
 	    						case comment:
	    							
		    						// User commented on your picture
		    						Intent commentIntent = new Intent(context, PhotoDetailActivity.class);
		    						commentIntent.putExtra("objectId", jsonObject.getString("objectId"));
		    						commentIntent.putExtra("user", jsonObject.getString("user"));
		    						commentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    						NotificationManager commentNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    						NotificationCompat.Builder commentBuilder = new NotificationCompat.Builder(context);
		    						commentBuilder.setAutoCancel(true);
		    						commentBuilder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), commentIntent, 0));
		    						commentBuilder.setContentText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0)));
		    						commentBuilder.setContentTitle("DranoNex");
		    						commentBuilder.setSmallIcon(R.drawable.ic_notify_push);
		    						commentBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		    						commentBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0))));
		    						commentNotificationManager.notify(rnd.nextInt(), commentBuilder.build());
		    						break;
    						
    						// Generic activity notifications open the same photo detail screen
    						// with the same extras as likes and comments.
    						case notification:
    							
	    						Intent notificationIntent = new Intent(context, PhotoDetailActivity.class);
	    						notificationIntent.putExtra("objectId", jsonObject.getString("objectId"));
	    						notificationIntent.putExtra("user", jsonObject.getString("user"));
	    						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						NotificationManager notificationNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
	    						notificationBuilder.setAutoCancel(true);
	    						notificationBuilder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), notificationIntent, 0));
	    						notificationBuilder.setContentText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0)));
	    						notificationBuilder.setContentTitle("DranoNex");
	    						notificationBuilder.setSmallIcon(R.drawable.ic_notify_push);
	    						notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
	    						notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0))));
	    						notificationNotificationManager.notify(rnd.nextInt(), notificationBuilder.build());
	    						break;
	    					
 	    					}
    							
    					} else {
    						
	    	    			// this is an activity notification
    						Intent splashIntent = new Intent(context, SplashScreenActivity.class);
    						// The isPush flag lets the splash screen tell a notification tap from
    						// a normal launch.
    						splashIntent.putExtra("isPush", true);
    						splashIntent.putExtra("type", jsonObject.getString("type"));
    						splashIntent.putExtra("objectId", jsonObject.getString("objectId"));
    						// Here user is optional and becomes a null extra when absent, whereas
    						// the foreground branches fail without it.
    						splashIntent.putExtra("user", jsonObject.optString("user", null));
    						splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						NotificationManager splashNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    						NotificationCompat.Builder splashBuilder = new NotificationCompat.Builder(context);
    						splashBuilder.setAutoCancel(true);
    						// As above, a random request code gives each pending intent its own
    						// extras instead of reusing an earlier matching one.
    						splashBuilder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), splashIntent, 0));
    						// Same loc_key and loc_args lookup as the foreground branch, so the
    						// same resource rules apply.
    						splashBuilder.setContentText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0)));
    						splashBuilder.setContentTitle("DranoNex");
    						splashBuilder.setSmallIcon(R.drawable.ic_notify_push);
    						splashBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
    						splashBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(context.getResources().getIdentifier(jsonObject.getJSONObject("alert").getString("loc_key"), "string", context.getPackageName()),jsonObject.getJSONObject("alert").getJSONArray("loc_args").getString(0))));
    						splashNotificationManager.notify(rnd.nextInt(), splashBuilder.build());
    						
    					}
    					
    				} else {
    					// Plain string alerts carry no type or ids, so the tap target depends only
    					// on foreground state.
    					if(((Application) context.getApplicationContext()).isInForeground()){
	    	    			Intent mainIntent = new Intent(context, MainActivity.class);
	    	    			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	    			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    	    			builder.setAutoCancel(true);
	    	    			builder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), mainIntent, 0));
	    	    			// The alert string is shown verbatim, both collapsed and expanded.
	    	    			builder.setContentText(jsonObject.getString("alert"));
	    	    			builder.setContentTitle("DranoNex");
	    	    			builder.setSmallIcon(R.drawable.ic_notify_push);
	    	    			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
	    	    			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(jsonObject.getString("alert")));
	    	    			notificationManager.notify(rnd.nextInt(), builder.build());
	    					
    					} else {
	    	    			// The splash screen is started without extras here, so it cannot route
	    	    			// to a particular item.
	    	    			Intent splashIntent = new Intent(context, SplashScreenActivity.class);
	    	    			splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	    			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    	    			builder.setAutoCancel(true);
	    	    			builder.setContentIntent(PendingIntent.getActivity(context, rnd.nextInt(), splashIntent, 0));
	    	    			builder.setContentText(jsonObject.getString("alert"));
	    	    			builder.setContentTitle("DranoNex");
	    	    			builder.setSmallIcon(R.drawable.ic_notify_push);
	    	    			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
	    	    			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(jsonObject.getString("alert")));
	    	    			notificationManager.notify(rnd.nextInt(), builder.build());
    					}
    				}
	    		}
    		}
    	} catch (JSONException e) {
			// Only JSON errors are caught; the push is dropped after the trace is printed.
			e.printStackTrace();
		}
    }

}
