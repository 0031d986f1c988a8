/*
 * Checks, under Robolectric and the Play services and Firebase stubs, that FcmManager sees Play
 * services only once their package is installed. It also checks that FcmManager hands the token to
 * its listener at init and on each refresh, and drops a refresh that comes before init.
 */
package com.selvotra.notifications.fcm;


import com.selvotra.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FcmManagerTest {
    private final List<String> tokens = new ArrayList<>();

    private static void refreshToken() {
        // Creates the service and starts one command with flags 0 and start id 1, as the system
        // does on a token change; the stub base class calls onTokenRefresh from onStartCommand.
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
    }

    @Test
    public void initAndEveryRefreshHandOverTheToken() {
        UnityPlayerActivity activity = UnityHost.start(null);
        FcmManager fcm = FcmManager.getInstance();
        assertFalse(fcm.isPlayServicesSupported());
        UnityHost.installPlayServices(activity);
        assertTrue(fcm.isPlayServicesSupported());

        fcm.init(tokens::add);
        assertEquals(1, tokens.size());
        assertNotNull(tokens.get(0));
        refreshToken();
        assertEquals(2, tokens.size());
        // The stub FirebaseInstanceId makes its token once and keeps it, so a refresh hands over
        // the same value as init.
        assertEquals(tokens.get(0), tokens.get(1));
    }

    @Test
    public void aRefreshBeforeInitIsDropped() {
        UnityHost.start(null);
        refreshToken();
        FcmManager.getInstance().init(tokens::add);
        assertEquals(1, tokens.size());
    }
}
