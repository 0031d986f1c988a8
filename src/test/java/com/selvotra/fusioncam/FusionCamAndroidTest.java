/*
 * Checks the camera plug-in against Robolectric's camera, display and RenderScript shadows. It
 * covers permission requests and their answers, the listed cameras and formats, frame capture into
 * natively addressed RGBA and YUV copies, and focus modes. Each test starts a fresh Unity activity
 * with a back camera at id 0 and a front camera at id 1. Most tests reach the plug-in through
 * attached(), which idles the main looper so the plug-in attaches to that activity before use.
 */
package com.selvotra.fusioncam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.renderscript.RenderScript;
import android.view.Surface;

import com.selvotra.UnityHost;
import com.selvotra.stubs.DeviceCamera;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowRenderScript;

import java.lang.reflect.Field;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FusionCamAndroidTest {
    /**
     * These match video format 0, which the capture test selects.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        UnityHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        UnityHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // A null intent gives the activity no deep link.
        activity = UnityHost.start(null);
    }

    /**
     * Until the main looper is idled after getInstance, the plug-in is not attached, and a
     * requested permission dialog is not yet started.
     */
    private FusionCamAndroid attached() {
        FusionCamAndroid fusionCam = FusionCamAndroid.getInstance("fusioncam");
        shadowOf(getMainLooper()).idle();
        return fusionCam;
    }

    @Test
    public void askingForTheCameraWaitsForTheUsersAnswer() {
        FusionCamAndroid fusionCam = attached();
        assertFalse(fusionCam.hasCameraPermission());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(fusionCam.shouldShowRequestCameraPermissionRationale());

        fusionCam.requestCameraPermission();
        assertTrue(fusionCam.isWaitingForUserResponse());

        // The app's granted state is set before the answer, because hasCameraPermission reads that
        // state and the answer only ends the wait.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UnityHost.answerPermissionRequest(activity, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(fusionCam.isWaitingForUserResponse());
        assertTrue(fusionCam.hasCameraPermission());
    }

    @Test
    public void aRequestBeforeAttachIsMadeOnAttachAndAnEmptyAnswerEndsTheWait() {
        FusionCamAndroid fusionCam = FusionCamAndroid.getInstance("fusioncam");
        fusionCam.requestCameraPermission();
        assertTrue(fusionCam.isWaitingForUserResponse());
        // Nothing is started yet because the plug-in has not attached. The dialog is started once
        // the looper idles.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());

        shadowOf(getMainLooper()).idle();
        // An answer with no names and no results still ends the wait, but grants nothing.
        UnityHost.answerPermissionRequest(activity, new String[0], new int[0]);
        assertFalse(fusionCam.isWaitingForUserResponse());
        assertFalse(fusionCam.hasCameraPermission());
    }

    @Test
    public void listsTheCamerasAndTheirFacts() {
        FusionCamAndroid fusionCam = attached();
        assertEquals(2, fusionCam.getCameraCount());
        // Names follow the facing: the back camera is Primary and the front camera is Secondary.
        assertEquals("Primary (Back)", fusionCam.getCameraName(0));
        assertEquals("Secondary (Front)", fusionCam.getCameraName(1));
        assertFalse(fusionCam.isCameraFrontFacing(0));
        assertTrue(fusionCam.isCameraFrontFacing(1));
        assertEquals(4.38f, fusionCam.getCameraFocalLength(1), 0);
        assertEquals(90, fusionCam.getRawCameraOrientation(0));
        assertEquals(90, fusionCam.getRawCameraOrientation(1));

        assertEquals(0, fusionCam.getCurrentDisplayOrientation());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Surface.ROTATION_270 is reported in degrees as 270, and the default rotation gives 0.
        assertEquals(270, fusionCam.getCurrentDisplayOrientation());

        Object[] formats = fusionCam.getVideoFormats(0);
        assertEquals(2, formats.length);
        // The two formats for camera 0 are 320x240 then 640x480, both at 30 fps with a 62.2
        // horizontal field of view.
        assertEquals(Arrays.asList(320, 240, 30, 62.2f), UnityHost.videoFormat(formats[0]));
        assertEquals(Arrays.asList(640, 480, 30, 62.2f), UnityHost.videoFormat(formats[1]));

        // the selected camera is read through the handle it holds
        assertTrue(fusionCam.selectCamera(0));
        assertEquals(4.38f, fusionCam.getCameraFocalLength(0), 0);
        // Selecting opens the camera, and it stays open here.
        assertFalse(shadowOf(DeviceCamera.lastOpened()).isReleased());
    }

    @Test
    public void aCameraThatIsNotThereGivesNoFacts() {
        FusionCamAndroid fusionCam = attached();
        assertEquals(0, fusionCam.getCameraFocalLength(2), 0);
        Object[] formats = fusionCam.getVideoFormats(2);
        assertEquals(0, formats.length);
        assertFalse(fusionCam.selectCamera(2));
        assertFalse(fusionCam.startAutoFocus());
    }

    @Test
    public void capturesFramesAsRgbaAndYuvAtPinnedAddresses() throws ReflectiveOperationException {
        FusionCamAndroid fusionCam = attached();
        assertTrue(fusionCam.selectCamera(0));
        fusionCam.setVideoFormat(0);
        long before = System.currentTimeMillis();
        assertTrue(fusionCam.startCapture());
        Camera device = DeviceCamera.lastOpened();
        assertEquals(1, shadowOf(device).getAddedCallbackBuffers().size());
        byte[] buffer = shadowOf(device).getAddedCallbackBuffers().get(0);
        // The buffer holds 320 * 240 * 2 = 153600 bytes, more than the 115200 bytes of one NV21
        // frame.
        assertEquals(WIDTH * HEIGHT * 2, buffer.length);

        // NV21: white above black, with a red block of 2x2 pixels at the top left (V before U in the chroma plane)
        Arrays.fill(buffer, 0, WIDTH * HEIGHT / 2, (byte) 235);
        // Rows 0 to 119 get luma 235 and rows 120 to 239 get luma 16. The chroma plane is set to a
        // neutral 128.
        Arrays.fill(buffer, WIDTH * HEIGHT / 2, WIDTH * HEIGHT, (byte) 16);
        Arrays.fill(buffer, WIDTH * HEIGHT, WIDTH * HEIGHT * 3 / 2, (byte) 128);
        // These are pixels (0,0), (1,0), (0,1) and (1,1). The single chroma pair written next,
        // V=240 then U=90, covers exactly that 2x2 block.
        buffer[0] = buffer[1] = buffer[WIDTH] = buffer[WIDTH + 1] = 82;
        buffer[WIDTH * HEIGHT] = (byte) 240;
        buffer[WIDTH * HEIGHT + 1] = 90;
        // A copy is kept because the same array goes back to the camera and is delivered again
        // below.
        byte[] sent = buffer.clone();
        shadowOf(device).invokePreviewCallback(buffer);

        assertEquals(1, fusionCam.getAvailableFrameCount());
        // A size other than the captured 320x240 gives address 0.
        assertEquals(0, fusionCam.getOldestFrameRGBA(640, 480));
        long rgba = fusionCam.getOldestFrameRGBA(WIDTH, HEIGHT);
        assertNotEquals(0, rgba);
        assertArrayEquals(new byte[] {(byte) 255, 1, 0, (byte) 255}, UnityHost.readNative(rgba, 4));
        // Offset 8 is pixel (2,0). It lies outside the red block, has luma 235 and neutral chroma,
        // and converts to opaque white.
        assertArrayEquals(new byte[] {(byte) 255, (byte) 255, (byte) 255, (byte) 255}, UnityHost.readNative(rgba + 8, 4));
        // The last pixel is at (76800 - 1) * 4 = 307196. It lies in the bottom half with luma 16
        // and converts to opaque black.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 255}, UnityHost.readNative(rgba + (WIDTH * HEIGHT - 1) * 4, 4));
        long yuv = fusionCam.getOldestFrameYUV(WIDTH, HEIGHT);
        // The YUV copy holds only the 115200 NV21 bytes, not the unused tail of the larger buffer.
        assertArrayEquals(Arrays.copyOf(sent, WIDTH * HEIGHT * 3 / 2), UnityHost.readNative(yuv, WIDTH * HEIGHT * 3 / 2));
        long timestamp = fusionCam.getOldestFrameTimestamp();
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());

        // the camera drops frames while its one buffer is held, and delivers again once it is handed back
        fusionCam.discardOldestFrame();
        assertEquals(0, fusionCam.getAvailableFrameCount());
        // The list holds the one array twice: once added when capture started, and once more when
        // the discard handed it back.
        assertEquals(Arrays.asList(buffer, buffer), shadowOf(device).getAddedCallbackBuffers());
        shadowOf(device).invokePreviewCallback(buffer);
        assertEquals(1, fusionCam.getAvailableFrameCount());

        // The private RenderScript is read through reflection so the test can check that
        // stopCapture destroys it.
        Field script = FusionCamAndroid.class.getDeclaredField("yuvConvertScript");
        script.setAccessible(true);
        RenderScript renderScript = (RenderScript) script.get(fusionCam);
        fusionCam.stopCapture();
        // stopCapture drops held frames, stops the preview and destroys the script. Only destroy
        // releases the camera.
        assertEquals(0, fusionCam.getAvailableFrameCount());
        assertFalse(shadowOf(device).isPreviewing());
        assertTrue(((ShadowRenderScript) Shadow.extract(renderScript)).isDestroyed());
        fusionCam.destroy();
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void focusesOnceAndThenContinuouslyWhereTheCameraCan() {
        FusionCamAndroid fusionCam = attached();
        // This is false because no camera is selected yet.
        assertFalse(fusionCam.startAutoFocus());
        assertTrue(fusionCam.selectCamera(0));
        Camera device = DeviceCamera.lastOpened();

        assertTrue(fusionCam.enterContinuousVideoMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, device.getParameters().getFocusMode());
        assertTrue(fusionCam.startAutoFocus());
        // A single focus request switches the mode from continuous video to auto before asking the
        // camera to focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, device.getParameters().getFocusMode());
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        shadowOf(device).invokeAutoFocusCallback(true, device);

        shadowOf(device.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        // With only fixed focus supported, continuous video mode is refused.
        assertFalse(fusionCam.enterContinuousVideoMode());
    }
}
