/*
 * Requests one Android runtime permission at a time through a headless fragment added to the Unity
 * activity. getInstance creates that fragment once and keeps it in a static field.
 * requestPermission either asks at once or, while the fragment is not attached, stores the request
 * for onAttach to replay. waitingForUserResponse blocks further requests until
 * onRequestPermissionsResult arrives, or is cleared at once before Android M, where permissions
 * are granted at install time.
 */
package com.selvotra.nativehelpers;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionsManager extends Fragment
{
	public static final String TAG = "PF-Permissions";
	
	private static final String FRAGMENT_TAG = "com.selvotra.nativehelpers.PermissionsManager";
	   
	private static final int REQUEST_PERMISSIONS = 4002;
	
	private static PermissionsManager instance;
	
	private boolean waitingForUserResponse;
	private String[] wantedPermissions;
	
	public static PermissionsManager getInstance() {
		if (instance == null) {
			try {
				// The constructor stores itself in instance, which the next lines add; if adding
				// fails, instance goes back to null and null is returned.
				new PermissionsManager();
				FragmentTransaction trans = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
				trans.add(instance, FRAGMENT_TAG);
				trans.commit();
			} catch (Throwable ex) {
				Log.e(TAG, "Cannot get PermissionsManager fragment", ex);
				instance = null;
			}			
		}

		return instance;
	}
	
	public PermissionsManager() {
		instance = this;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Replays a request made before the fragment was attached, then drops it so a later attach
		// does not ask again.
		if (wantedPermissions != null) {
			requestPermissionsInner(wantedPermissions);
			wantedPermissions = null;
		}
	}

	public boolean hasPermission(String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean shouldShowPermissionRationale(String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? false : shouldShowRequestPermissionRationale(permission);
	}

	public boolean requestPermission(String permission) {
		// Returns false and drops the request while an earlier one is still unanswered.
		if (waitingForUserResponse) {
			return false;
		}
		
		waitingForUserResponse = true;			

		if (!isAdded() || getActivity() == null) {
			// Store the permission request to make once we're attached again.
			wantedPermissions = new String[]{permission};
		} else {
			// Fragment is attached to activity. request the permission.
			requestPermissionsInner(new String[]{permission});
		}
		
		return true;
	}
	
	public boolean isWaitingForUserResponse() {
		return waitingForUserResponse;
	}
	
	private void requestPermissionsInner(String[] permissions) {		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Granted at install time: there is no answer to wait for.
			waitingForUserResponse = false;
			return;
		}
		
		requestPermissions(permissions, REQUEST_PERMISSIONS);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {		
		// Results are only logged and the flag is cleared whatever the user chose, so callers
		// check hasPermission afterwards to learn the outcome.
		if (requestCode == REQUEST_PERMISSIONS) {
			if (grantResults.length == 0) {
				Log.w(TAG, "User denied permission(s)");
			} else for (int i = 0; i < grantResults.length; ++i) {
				if (permissions == null || permissions.length <= i) {
					Log.w(TAG, "Mismatched permission lists - user probably denied");
				} else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Log.w(TAG, "User denied permission: " + permissions[i]);
				} else {
					Log.d(TAG, "User granted permission: " + permissions[i]);
				}
			}
			waitingForUserResponse = false;		
		}
	}
}
