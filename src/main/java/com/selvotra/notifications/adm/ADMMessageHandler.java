/*
 * Receives Amazon Device Messaging events and routes them. Incoming message extras go to
 * NotificationService to be shown as a notification, and registration results go to the callbacks
 * held by the AdmManager singleton. AdmManager.init must store non-null callbacks before ADM
 * reports any registration result, because getCallbacks() is used here without a null check.
 */
package com.selvotra.notifications.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.selvotra.notifications.NotificationService;

public class ADMMessageHandler extends ADMMessageHandlerBase
{
    /**
     * Receiver that passes the handler class to its base, so that incoming ADM broadcasts are
     * handed to this handler.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver
    {
        public MessageAlertReceiver() {
            super(ADMMessageHandler.class);
        }
    }

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    public ADMMessageHandler(final String className) {
        super(className);
    }

    protected void onMessage(final Intent intent)
    {
        NotificationService.getInstance().displayNotification(this, intent.getExtras());
    }

    protected void onRegistrationError(final String error)
    {
        AdmManager.getInstance().getCallbacks().onRegistrationError(error);
    }

    protected void onRegistered(final String registrationId)
    {
        AdmManager.getInstance().getCallbacks().onRegistered(registrationId);
    }

    protected void onUnregistered(final String registrationId)
    {
        AdmManager.getInstance().getCallbacks().onUnregistered(registrationId);
    }
}
