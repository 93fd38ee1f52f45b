/*
 * Handles the two push broadcasts whose actions are prefixed with the app's package name. A
 * received push is only logged, and an opened notification starts ConversationsActivity carrying
 * the notification's nested "extra" bundle; any other action is logged and ignored.
 */
package com.lantadex.drawing.appboy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.appboy.Constants;
import com.lantadex.drawing.conversation.ConversationsActivity;

public class AppboyBroadcastReceiver extends WakefulBroadcastReceiver
{
	private static final String LOG_TAG = String.format("%s.%s", Constants.APPBOY_LOG_TAG_PREFIX, AppboyBroadcastReceiver.class.getName());

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String packageName = context.getPackageName();

		// Both actions are scoped by package name, e.g. package com.lantadex.drawing expects
		// com.lantadex.drawing.intent.APPBOY_PUSH_RECEIVED.
		String appboyPushReceivedAction = packageName + ".intent.APPBOY_PUSH_RECEIVED";
		String appboyNotificationOpenedAction = packageName + ".intent.APPBOY_NOTIFICATION_OPENED";

		String action = intent.getAction();

		Log.i(LOG_TAG, String.format("Received intent with action %s", action));
		if (appboyPushReceivedAction.equals(action))
		{
			Log.i(LOG_TAG, "Received push notification.");
		}
		else
		{
			// Both branches below build and start the same intent, so whether a "uri" extra is
			// present does not change the outcome.
			if (appboyNotificationOpenedAction.equals(action))
			{
				if (intent.getStringExtra("uri") != null)
				{
					Intent launchIntent = buildLaunchIntent(context, intent.getExtras().getBundle("extra"));
					// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK,
					// which buildLaunchIntent sets.
					context.startActivity(launchIntent);
				}
				else
				{
					Intent launchIntent = buildLaunchIntent(context, intent.getExtras().getBundle("extra"));
					context.startActivity(launchIntent);
				}
			}
			else
				Log.i(LOG_TAG, String.format("Ignoring intent with unsupported action %s", action));
		}
	}

	/**
	 * Builds the intent that opens ConversationsActivity when the user
	 * clicks on a notification.
	 */
	private Intent buildLaunchIntent(Context context, Bundle extras)
	{
		Intent buildIntent = new Intent(context, ConversationsActivity.class);
		buildIntent.setAction(Intent.ACTION_MAIN);
		// CLEAR_TOP together with SINGLE_TOP brings back an existing ConversationsActivity and
		// removes the activities above it, instead of stacking a new copy.
		buildIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		buildIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		buildIntent.putExtra("source", "Appboy");

		// The extras are copied after "source" is set, so a "source" key in the bundle replaces
		// "Appboy".
		if (extras != null)
			buildIntent.putExtras(extras);

		return buildIntent;
	}
}
