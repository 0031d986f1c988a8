/*
 * Receives each Firebase messaging token that FcmManager reads, including refreshed ones.
 */
package com.selvotra.notifications.fcm;

public interface FcmCallbacks {
    void onFcmTokenReceived(String token);
}
