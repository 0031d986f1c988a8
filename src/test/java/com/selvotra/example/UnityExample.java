/*
 * Drives the game's Android plug-ins from a single Robolectric test, the way Unity scripts would
 * call them, and prints each return value instead of asserting. The UnityHost helper sets up the
 * fake device: it registers two cameras, starts the player activity from a deep-link intent,
 * answers permission dialogs, and runs started services and ADM broadcasts. The steps build on one
 * another in order. Camera permission is granted before capture starts, a frame is pushed through
 * the camera's preview callback before frames are read, and an alarm is fired before the shown
 * notification is inspected.
 */
package com.selvotra.example;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.selvotra.UnityHost;
import com.selvotra.fusioncam.FusionCamAndroid;
import com.selvotra.nativehelpers.DeepLinkReceiver;
import com.selvotra.nativehelpers.GooglePlayServices;
import com.selvotra.nativehelpers.NativeHelpers;
import com.selvotra.nativehelpers.PermissionsManager;
import com.selvotra.notifications.NotificationService;
import com.selvotra.notifications.adm.ADMMessageHandler;
import com.selvotra.notifications.adm.AdmCallbacks;
import com.selvotra.notifications.adm.AdmManager;
import com.selvotra.notifications.fcm.FcmManager;
import com.selvotra.notifications.fcm.InstanceIDListenerService;
import com.selvotra.stubs.DeviceCamera;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part: starts the game from a deep link and calls each plug-in the way Unity's scripts do, while
 * Robolectric plays the device and the system. It prints what each call gives back and asserts nothing.
 * Started by: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Formats one line as "call -> result". A byte array is printed as space-separated unsigned
     * values so pixel data reads naturally; for example, the byte (byte) 240 is stored as -16 but
     * prints as 240 because of the & 0xff mask.
     */
    private static void print(String call, Object result) {
        if (result instanceof byte[]) {
            StringBuilder unsigned = new StringBuilder();
            for (byte b : (byte[]) result) {
                unsigned.append(unsigned.length() == 0 ? "" : " ").append(b & 0xff);
            }
            result = unsigned;
        }
        System.out.println(call + " -> " + result);
    }

    @Test
    public void playUnitysPart() {
        // Clears any camera info left in Robolectric's shadow so that the count reported later is
        // exactly the two cameras added next.
        ShadowCamera.clearCameraInfo();
        UnityHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        UnityHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Starting from a VIEW intent with a query string lets the deep-link section further down
        // read the "reward" value back.
        UnityPlayerActivity activity = UnityHost.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("selvotra://event?deepLinkTimestamp=1700000000&reward=gold")));
        UnityHost.installPlayServices(activity);

        System.out.println("== camera permission");
        FusionCamAndroid cam = FusionCamAndroid.getInstance("fusioncam");
        // Robolectric's paused main looper does not run posted work by itself, so the queue is
        // drained here before permission state is queried.
        shadowOf(getMainLooper()).idle();
        print("hasCameraPermission()", cam.hasCameraPermission());
        print("shouldShowRequestCameraPermissionRationale()", cam.shouldShowRequestCameraPermissionRationale());
        cam.requestCameraPermission();
        print("requestCameraPermission(); isWaitingForUserResponse()", cam.isWaitingForUserResponse());
        // The shadow grant has to come before the answer so that the hasCameraPermission check
        // afterwards sees the permission as held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UnityHost.answerPermissionRequest(activity, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        print("user allows; isWaitingForUserResponse()", cam.isWaitingForUserResponse());
        print("hasCameraPermission()", cam.hasCameraPermission());

        System.out.println("== cameras and their facts");
        print("getCameraCount()", cam.getCameraCount());
        // The loop runs for the two cameras registered above, ids 0 and 1, and the back and front
        // facings set there should show up in isCameraFrontFacing.
        for (int id = 0; id < cam.getCameraCount(); id++) {
            print("camera " + id + ": getCameraName, isCameraFrontFacing, getCameraFocalLength, getRawCameraOrientation",
                    Arrays.asList(cam.getCameraName(id), cam.isCameraFrontFacing(id), cam.getCameraFocalLength(id),
                            cam.getRawCameraOrientation(id)));
            // getVideoFormats returns a plain Object, so it is cast to an array and each entry is
            // unpacked by UnityHost.videoFormat.
            for (Object format : (Object[]) cam.getVideoFormats(id)) {
                print("camera " + id + ": video format width, height, maxFps, horizontalFieldOfView", UnityHost.videoFormat(format));
            }
        }
        print("getCurrentDisplayOrientation()", cam.getCurrentDisplayOrientation());

        System.out.println("== frame capture and focus");
        print("selectCamera(0)", cam.selectCamera(0));
        cam.setVideoFormat(0);
        print("setVideoFormat(0); startCapture()", cam.startCapture());
        Camera device = DeviceCamera.lastOpened();
        // The frame is filled in place inside the buffer that capture handed to the camera.
        // Delivering that same array back mimics a device filling a recycled preview buffer.
        byte[] frame = shadowOf(device).getAddedCallbackBuffers().get(0);
        // NV21 at 320x240 stores a Y plane of 76800 bytes, one byte per pixel, set here to luma
        // 82.
        Arrays.fill(frame, 0, 320 * 240, (byte) 82);
        // Next comes the interleaved chroma plane, with V first and then U, for each 2x2 block. It
        // runs from byte 76800 up to 115200, and this loop sets V to 240 and U to 90, giving the
        // red the printout describes.
        for (int uv = 320 * 240; uv < 320 * 240 * 3 / 2; uv += 2) {
            frame[uv] = (byte) 240;
            frame[uv + 1] = 90;
        }
        shadowOf(device).invokePreviewCallback(frame);
        print("camera delivers a red NV21 frame; getAvailableFrameCount()", cam.getAvailableFrameCount());
        // Eight bytes are two RGBA pixels of four bytes each. readNative copies them out of the
        // returned native memory.
        print("first two pixels at getOldestFrameRGBA(320, 240)", UnityHost.readNative(cam.getOldestFrameRGBA(320, 240), 8));
        print("first four bytes at getOldestFrameYUV(320, 240)", UnityHost.readNative(cam.getOldestFrameYUV(320, 240), 4));
        print("getOldestFrameTimestamp()", cam.getOldestFrameTimestamp());
        cam.discardOldestFrame();
        // The count printed here should be one lower than before the discard, since only the
        // single frame above was delivered.
        print("discardOldestFrame(); getAvailableFrameCount()", cam.getAvailableFrameCount());
        print("startAutoFocus()", cam.startAutoFocus());
        // Robolectric never finishes a focus on its own, so a successful focus result is delivered
        // by hand before the focus mode is switched.
        shadowOf(device).invokeAutoFocusCallback(true, device);
        print("enterContinuousVideoMode()", cam.enterContinuousVideoMode());
        cam.stopCapture();
        cam.destroy();
        // isReleased reports whether destroy gave the shadowed camera back to the system.
        print("stopCapture(); destroy(); camera released", shadowOf(device).isReleased());

        System.out.println("== runtime permissions");
        PermissionsManager permissions = PermissionsManager.getInstance();
        shadowOf(getMainLooper()).idle();
        print("hasPermission(RECORD_AUDIO)", permissions.hasPermission(Manifest.permission.RECORD_AUDIO));
        print("shouldShowPermissionRationale(RECORD_AUDIO)", permissions.shouldShowPermissionRationale(Manifest.permission.RECORD_AUDIO));
        print("requestPermission(RECORD_AUDIO)", permissions.requestPermission(Manifest.permission.RECORD_AUDIO));
        // Unlike the camera case, nothing is granted in the shadow, so RECORD_AUDIO stays denied
        // after the answer.
        UnityHost.answerPermissionRequest(activity, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        print("user denies; isWaitingForUserResponse()", permissions.isWaitingForUserResponse());

        System.out.println("== deep link");
        print("isEventPending()", DeepLinkReceiver.isEventPending());
        print("getEventUrlPath()", DeepLinkReceiver.getEventUrlPath());
        print("getEventUrlQuery(\"reward\")", DeepLinkReceiver.getEventUrlQuery("reward"));
        DeepLinkReceiver.clearEvent();
        print("clearEvent(); isEventPending()", DeepLinkReceiver.isEventPending());

        System.out.println("== native helpers");
        print("useObb()", NativeHelpers.useObb());
        print("canOpenURL(\"selvotra://event\")", NativeHelpers.canOpenURL("selvotra://event"));
        NativeHelpers.shareUrl("Share", "Join me", "https://example.com/invite");
        print("shareUrl(...) starts", shadowOf(activity).getNextStartedActivity());
        // getAndroidID reads this value from Robolectric's settings provider, so it is written
        // there first.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        print("getAndroidID()", NativeHelpers.getAndroidID());
        print("getAbi()", NativeHelpers.getAbi());
        print("isGooglePlayServicesAvailable()", GooglePlayServices.isGooglePlayServicesAvailable());
        GooglePlayServices.makeGooglePlayServicesAvailable(success -> print("makeGooglePlayServicesAvailable callback", success));
        // Idling gives the availability callback a chance to run and print if its result is posted
        // to the main thread.
        shadowOf(getMainLooper()).idle();

        System.out.println("== local notifications");
        Bundle data = new Bundle();
        data.putString(NotificationService.EXTRA_CONTENT_TITLE, "Your champions are rested");
        data.putString(NotificationService.EXTRA_SMALL_ICON_PACKAGE, "com.selvotra.resources");
        data.putString(NotificationService.EXTRA_SMALL_ICON_NAME, "champions_notification");
        data.putString("campaign", "spring");
        // The request uses notification id 7 and a trigger time one minute ahead. The bundle mixes
        // the service's own extras with a custom "campaign" key, which the hand-back loop below
        // can show.
        NotificationService.getInstance().requestLocalNotification(7, System.currentTimeMillis() + 60_000, true, data);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Rather than waiting the minute, the earliest scheduled alarm is fired at once. The
        // looper is then idled so the work it triggers runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shown notification is looked up by the same id, 7, that was used when scheduling.
        Notification shown = shadowOf(notifications).getNotification(7);
        print("alarm fires; notification 7 shows", shown.extras.getString(Notification.EXTRA_TITLE));
        for (NotificationService.NotificationData handedBack : NotificationService.getInstance().getAndClearNotifications()) {
            print("getAndClearNotifications() keys, values",
                    Arrays.asList(handedBack.getKeys()) + " " + Arrays.asList(handedBack.getValues()));
        }
        // After cancelling, the printed size should drop to zero.
        NotificationService.getInstance().cancelLocalNotification(7);
        print("cancelLocalNotification(7); notifications shown", shadowOf(notifications).size());

        System.out.println("== ADM push");
        AdmManager adm = AdmManager.getInstance();
        // Each callback only prints, so registration results appear in the output in the order ADM
        // reports them.
        adm.init(new AdmCallbacks() {
            public void onRegistered(String registrationId) {
                print("AdmCallbacks.onRegistered", registrationId);
            }

            public void onUnregistered(String registrationId) {
                print("AdmCallbacks.onUnregistered", registrationId);
            }

            public void onRegistrationError(String error) {
                print("AdmCallbacks.onRegistrationError", error);
            }
        });
        print("isSupported()", adm.isSupported());
        adm.checkManifestCorrect();
        print("checkManifestCorrect() passes; getRegistrationId()", adm.getRegistrationId());
        adm.register();
        // Robolectric does not run started services itself, so the ADM handler service is run
        // explicitly before the registration id is read again.
        UnityHost.runStartedService(activity.getApplication(), ADMMessageHandler.class);
        print("register(); getRegistrationId()", adm.getRegistrationId());
        UnityHost.deliverAdmBroadcast(activity, new Intent(ADM.ACTION_RECEIVE)
                .putExtra(NotificationService.EXTRA_CONTENT_TITLE, "A new champion awaits"));
        print("ADM message arrives; notification shows",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        System.out.println("== FCM token");
        FcmManager fcm = FcmManager.getInstance();
        print("isPlayServicesSupported()", fcm.isPlayServicesSupported());
        fcm.init(token -> print("FcmCallbacks.onFcmTokenReceived", token));
        // Creating the listener service and sending it one start command, with flags 0 and start
        // id 1, triggers the token flow so the FCM callback can print the token.
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
    }
}
