/*
 * Checks, under Robolectric and the ADM stubs, that AdmManager registers with ADM, passes
 * registration, errors and unregistration on to its AdmCallbacks, and shows a pushed message as a
 * notification. The test class is the callbacks object itself: setUp starts the Unity activity and
 * hands this to init, and each callback appends one line to events, which the tests then compare
 * whole.
 */
package com.selvotra.notifications.adm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.selvotra.UnityHost;
import com.selvotra.notifications.NotificationService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdmManagerTest implements AdmCallbacks {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list. Each
     * callback adds one entry with its kind first, so a single comparison checks both which
     * callbacks ran and their order.
     */
    private final List<String> events = new ArrayList<>();
    private UnityPlayerActivity activity;

    @Override
    public void onRegistered(String registrationId) {
        events.add("registered " + registrationId);
    }

    @Override
    public void onUnregistered(String registrationId) {
        events.add("unregistered " + registrationId);
    }

    @Override
    public void onRegistrationError(String error) {
        events.add("error " + error);
    }

    @Before
    public void setUp() {
        activity = UnityHost.start(null);
        // Runs before every test so that the manager's callbacks reach this test's own instance
        // and its events list.
        AdmManager.getInstance().init(this);
    }

    @Test
    public void registersAndShowsAPushedMessage() {
        AdmManager adm = AdmManager.getInstance();
        assertTrue(adm.isSupported());
        // There is no assertion here; the step passes if it returns without throwing.
        adm.checkManifestCorrect();
        assertNull(adm.getRegistrationId());

        adm.register();
        // In the ADM stub, register ends in a broadcast whose receiver only asks for the handler
        // service to start. Robolectric does not run started services by itself, so the registered
        // callback comes only after this line.
        UnityHost.runStartedService(activity.getApplication(), ADMMessageHandler.class);
        // Only the prefix is checked, because the stub makes the rest of the id from a random
        // UUID.
        assertTrue(adm.getRegistrationId().startsWith("amzn1.adm-registration."));
        assertEquals(Arrays.asList("registered " + adm.getRegistrationId()), events);

        UnityHost.deliverAdmBroadcast(activity, new Intent(ADM.ACTION_RECEIVE).putExtra(NotificationService.EXTRA_CONTENT_TITLE, "A new champion awaits"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new champion awaits", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void errorsAndUnregistrationReachTheCallbacks() {
        UnityHost.deliverAdmBroadcast(activity, new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        UnityHost.deliverAdmBroadcast(activity, new Intent(ADM.ACTION_REGISTRATION).putExtra(ADM.EXTRA_UNREGISTERED, "amzn1.adm-registration.v3.old"));
        // Neither intent carries both extras, so the handler's check of the error extra before the
        // unregistered one sends each intent to its own callback, in delivery order.
        assertEquals(Arrays.asList("error SERVICE_NOT_AVAILABLE", "unregistered amzn1.adm-registration.v3.old"), events);
    }
}
