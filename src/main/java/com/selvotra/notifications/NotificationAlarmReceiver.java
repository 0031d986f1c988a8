/*
 * Receives the broadcast armed by NotificationService and passes its extras to
 * displayNotification. It ignores broadcasts whose extras name another package, and treats a
 * missing package name as a match.
 */
package com.selvotra.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationAlarmReceiver extends BroadcastReceiver
{	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		Log.d(NotificationService.TAG, "Notification broadcast received");

        Bundle extras = intent.getExtras();

        String intendedPackage = extras.getString(NotificationService.EXTRA_INTENDED_PACKAGE);
        // A null intended package falls through to the display branch.
        if (intendedPackage != null && !intendedPackage.equals(context.getPackageName())) {
            Log.d(NotificationService.TAG, "Ignoring notification for different package: " + intendedPackage);
        } else {
            Log.d(NotificationService.TAG, "Intended package: " + intendedPackage);

            NotificationService.getInstance().displayNotification(context, extras);
        }
	}
}
