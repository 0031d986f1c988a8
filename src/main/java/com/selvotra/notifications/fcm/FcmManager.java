/*
 * Sets up Firebase Cloud Messaging for the Unity activity through a lazily created singleton.
 * Callers can check Play services first, then call init with callbacks, which starts Firebase and
 * at once pushes the current token to them. Package-private methods return the stored callbacks
 * and re-send the token.
 */
package com.selvotra.notifications.fcm;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

public class FcmManager {

    private FcmCallbacks fcmCallbacks;


    private static FcmManager instance;
    public static FcmManager getInstance(){
        if(instance == null){
            instance = new FcmManager();
        }
        return instance;
    }

    public boolean isPlayServicesSupported() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        // Any other status, such as a missing or outdated Play services install, counts as
        // unsupported.
        return resultCode == ConnectionResult.SUCCESS;
    }

    public void init(FcmCallbacks _fcmCallbacks) {
        this.fcmCallbacks = _fcmCallbacks;

        // Firebase must be initialized before wantsTokenRefresh reads the token.
        FirebaseApp.initializeApp(UnityPlayer.currentActivity);
        wantsTokenRefresh();
    }

    FcmCallbacks getCallbacks(){
        return fcmCallbacks;
    }

    void wantsTokenRefresh(){
        // Does nothing until init has stored callbacks; the token may be null if not yet generated
        // and is passed on unchanged.
        if(fcmCallbacks != null){
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            fcmCallbacks.onFcmTokenReceived(refreshedToken);
        }
    }
}
