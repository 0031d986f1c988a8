// Stand-in for the camera device, on Robolectric's camera: it also reports the focal length, view angle,
// white balance and focus modes that a device reports, and refuses to open a camera that it does not have.
package com.selvotra.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static Camera lastOpened;

    /** The camera that the code opened last, for a test to deliver frames and focus results to. */
    public static Camera lastOpened() {
        return lastOpened;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("focal-length") == null) {
            parameters.set("focal-length", "4.38");
            parameters.set("horizontal-view-angle", "62.2");
            parameters.set("vertical-view-angle", "48.8");
            parameters.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
            parameters.set("whitebalance", "auto");
            parameters.set("focus-mode-values", "auto,continuous-video");
        }
        return parameters;
    }
}
