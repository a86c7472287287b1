/*
 * Turns the broadcast from an opened campaign notification into a call on the registered
 * NotificationClient, passing the campaign, treatment and campaign activity ids read from the
 * intent extras along with all the extras. When no client has been registered through the static
 * setter, it starts the launch activity of the intent's package with those extras instead.
 */
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Receiver that handles opened campaign notifications.
 */
public class SoundPinpointNotificationReceiver extends BroadcastReceiver {
	/**
	 * Volatile so a client stored by one thread is seen by broadcasts handled on another; null
	 * until setNotificationClient is first called.
	 */
	private static volatile NotificationClient notificationClient;

	public static void setNotificationClient(NotificationClient client) {
		notificationClient = client;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		if (notificationClient != null) {
			final Map<String, String> events = new HashMap<>();
			events.put("campaign_id", intent
					.getStringExtra("pinpoint.campaign.".concat("campaign_id")));
			events.put("treatment_id", intent
					.getStringExtra("pinpoint.campaign.".concat("treatment_id")));
			events.put("campaign_activity_id", intent
					.getStringExtra("pinpoint.campaign.".concat("campaign_activity_id")));

			notificationClient.handleNotificationOpen(events, intent.getExtras());
		} else {
			// No client registered: just launch the app with the push data
			PackageManager packageManager = context.getPackageManager();
			Intent launchIntent = packageManager
					.getLaunchIntentForPackage(intent.getPackage());
			launchIntent.putExtras(intent.getExtras());
			context.startActivity(launchIntent);
		}
	}
}
