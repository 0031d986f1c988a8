package com.selvotra.nativehelpers;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GooglePlayServices
{
	public static final String TAG = "PF-PlayServices";

	public interface MakeAvailableResult {
		void onComplete(boolean success);
	}

	/**
	 * Checks Google Play Services is available.
	 * 
	 * @return true if GPS is available on this device.
	 */
	public static boolean isGooglePlayServicesAvailable() {

		final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);		

		Log.d(TAG, "isGooglePlayServicesAvailable() == " + result);

		// SUCCESS = 0
		return result == ConnectionResult.SUCCESS;
	}


	/**
	 * Checks the current device is compatible with GPS. If not then attempts to update.
	 *
	 * Set a listener to get the result of the update attempt.
	 *
	 */
	public static void makeGooglePlayServicesAvailable(final MakeAvailableResult callback) {

		final Handler mainHandler = new Handler(UnityPlayer.currentActivity.getMainLooper());
		mainHandler.post(new Runnable()
		{
			@Override
			public void run() {
				Task<Void> availabilityTask = GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(UnityPlayer.currentActivity);

				// Add a listener to be informed when the update task completes.
				availabilityTask.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {

						// Update the caller with the result.
						callback.onComplete(task.isSuccessful());
					}
				});
			}
		});
	}
}
