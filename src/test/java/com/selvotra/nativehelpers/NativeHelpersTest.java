/*
 * Checks the native helper plug-ins, each test on its own Unity activity, started through
 * UnityHost after the plug-ins' static state is cleared. It covers runtime permission requests,
 * deep links read from the activity's intent, device facts, opening and sharing URLs, and Play
 * services availability.
 */
package com.selvotra.nativehelpers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.selvotra.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeHelpersTest {
    /**
     * A one-element array serves both as the single name to request and as the names list in the
     * answer.
     */
    private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};

    @Test
    public void asksForAPermissionOneRequestAtATime() {
        UnityPlayerActivity activity = UnityHost.start(null);
        PermissionsManager permissions = PermissionsManager.getInstance();
        // Idling lets the manager attach to the activity before it is asked anything.
        shadowOf(getMainLooper()).idle();
        assertFalse(permissions.hasPermission(RECORD_AUDIO[0]));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO[0], true);
        assertTrue(permissions.shouldShowPermissionRationale(RECORD_AUDIO[0]));

        assertTrue(permissions.requestPermission(RECORD_AUDIO[0]));
        assertTrue(permissions.isWaitingForUserResponse());
        // A second request is refused while the first still waits for the user.
        assertFalse(permissions.requestPermission(Manifest.permission.CAMERA));

        // The app's granted state is set before the answer, because hasPermission reads that
        // state.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        UnityHost.answerPermissionRequest(activity, RECORD_AUDIO, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(permissions.isWaitingForUserResponse());
        assertTrue(permissions.hasPermission(RECORD_AUDIO[0]));
    }

    @Test
    public void aRequestBeforeAttachIsMadeOnAttachAndAMismatchedAnswerEndsTheWait() {
        UnityPlayerActivity activity = UnityHost.start(null);
        PermissionsManager permissions = PermissionsManager.getInstance();
        // Requested before the looper idles, so the dialog starts only once the manager attaches.
        assertTrue(permissions.requestPermission(RECORD_AUDIO[0]));
        shadowOf(getMainLooper()).idle();
        // The answer is mismatched, with no names and two results. It still ends the wait and
        // grants nothing.
        UnityHost.answerPermissionRequest(activity, new String[0],
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(permissions.isWaitingForUserResponse());
        assertFalse(permissions.hasPermission(RECORD_AUDIO[0]));
    }

    @Test
    public void aDeepLinkIsPendingUntilCleared() {
        UnityPlayerActivity activity = UnityHost.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("selvotra://event?deepLinkTimestamp=1700000000&reward=gold")));
        assertTrue(DeepLinkReceiver.isEventPending());
        assertEquals("event", DeepLinkReceiver.getEventUrlPath());
        assertEquals("gold", DeepLinkReceiver.getEventUrlQuery("reward"));
        DeepLinkReceiver.clearEvent();
        assertFalse(DeepLinkReceiver.isEventPending());

        // Replacing the intent makes a new event pending without restarting, so the receiver reads
        // the activity's current intent.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("selvotra://shop?deepLinkTimestamp=1700000100")));
        assertTrue(DeepLinkReceiver.isEventPending());
        assertEquals("shop", DeepLinkReceiver.getEventUrlPath());
    }

    @Test
    public void aLinkWithoutATimestampIsNoEvent() {
        // Without deepLinkTimestamp the link is not counted as an event.
        UnityHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("selvotra://event?reward=gold")));
        assertFalse(DeepLinkReceiver.isEventPending());
    }

    @Test
    public void readsThePlayerSettingsAndTheDevice() {
        UnityPlayerActivity activity = UnityHost.start(null);
        assertTrue(NativeHelpers.useObb());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", NativeHelpers.getAndroidID());
        // getAbi gives the first ABI in the supported list.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        assertEquals("arm64-v8a", NativeHelpers.getAbi());
    }

    @Test
    public void opensAndSharesUrls() {
        UnityPlayerActivity activity = UnityHost.start(null);
        assertTrue(NativeHelpers.canOpenURL("selvotra://event"));
        assertFalse(NativeHelpers.canOpenURL("nothing-handles-this://event"));

        NativeHelpers.shareUrl("Share", "Join me", "https://example.com/invite");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The message and URL are joined by a blank line.
        assertEquals("Join me\n\nhttps://example.com/invite", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playServicesAreAvailableOnlyWhenInstalled() {
        UnityPlayerActivity activity = UnityHost.start(null);
        List<Boolean> answers = new ArrayList<>();
        assertFalse(GooglePlayServices.isGooglePlayServicesAvailable());
        GooglePlayServices.makeGooglePlayServicesAvailable(answers::add);
        // The availability callback is posted, so it runs only when the main looper is idled.
        shadowOf(getMainLooper()).idle();

        UnityHost.installPlayServices(activity);
        assertTrue(GooglePlayServices.isGooglePlayServicesAvailable());
        GooglePlayServices.makeGooglePlayServicesAvailable(answers::add);
        shadowOf(getMainLooper()).idle();
        // The callback answered false before Play services were installed and true after.
        assertEquals(Arrays.asList(false, true), answers);
    }
}
