/*
 * Firebase calls this when the instance token changes, and the new token is forwarded through
 * FcmManager to its callbacks.
 */
package com.selvotra.notifications.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        FcmManager.getInstance().wantsTokenRefresh();
    }
}
