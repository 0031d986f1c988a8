// Stand-in for the Amazon device's messaging service: it issues this app's registration id, keeps it on the
// device and hands it to the app's ADM receiver as a broadcast, as the service does.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    /**
     * This stub always answers true, whatever the device; the library's ADM answers false where
     * ADM is not available.
     */
    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return store().getString(KEY_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID();
            store().edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        }
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
