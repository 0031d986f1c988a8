/*
 * Wraps the legacy android.hardware.Camera API in a headless Fragment attached to Unity's current
 * activity, so native code can list cameras, open one, choose a preview size and pull frames.
 * getInstance creates the single instance and loads the native library that supplies pinArray and
 * releaseArray. The expected order is selectCamera, then setVideoFormat, then startCapture.
 * startCapture configures an NV21 preview into an offscreen SurfaceTexture and builds a
 * RenderScript NV21-to-RGBA pipeline. The preview callback appends frames to pendingFrames, the
 * caller reads the oldest one and then calls discardOldestFrame, and stopCapture tears down the
 * preview, the pipeline and any pinned arrays.
 */
package com.selvotra.fusioncam;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.List;

public class FusionCamAndroid extends Fragment {
    /**
     * Tag under which getInstance adds the fragment to Unity's activity.
     */
    private static final String FRAGMENT_TAG = "com.selvotra.fusioncam.FusionCamAndroid";
    /**
     * Request code checked in onRequestPermissionsResult, so results for other requests leave the
     * waiting flag alone.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 4001;
    /**
     * Number of callback buffers startCapture hands to the camera; with 1, at most one delivered
     * frame waits at a time.
     */
    private static final int MAX_PENDING_FRAMES = 1;

    // Set when a permission request arrives before the fragment is attached; handled in onAttach
    private boolean wantRequestCameraPermission;

    /**
     * -1 means no camera is open. selectCamera sets the id only after Camera.open succeeds, and
     * getCameraParameters compares against it to decide whether to reuse cam.
     */
    private int activeCameraId = -1;
    private Camera cam = null;

	// Frames delivered by the camera, oldest first; removed again by discardOldestFrame or cleared by stopCapture
	// Only MAX_PENDING_FRAMES buffers are handed to the camera, and a buffer goes back to it only when its frame is
	// discarded, so the camera drops frames while the list is full
	private List<PendingFrame> pendingFrames = new LinkedList<>();

	/**
	 * Created in startCapture with texture name 0 only to serve as the preview target; released in
	 * stopCapture.
	 */
	private SurfaceTexture previewTexture;

	/**
	 * Index into the array getVideoFormats returns for the active camera.
	 */
	private int selectedNativeVideoFormatId = -1;
	/**
	 * Its width and height set the preview size, the buffer sizes, the RenderScript allocations
	 * and the size check in getOldestFrameRGBA and getOldestFrameYUV.
	 */
	private NativeVideoFormat selectedNativeVideoFormat;
	// RenderScript objects used to convert NV21 frames to RGBA
	private RenderScript yuvConvertScript;
	private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
	/**
	 * Flat byte allocation as large as one camera callback buffer.
	 */
	private Allocation yuvIn;
	/**
	 * Width-by-height RGBA_8888 allocation that receives the converted image.
	 */
	private Allocation rgbaOut;
	// The converted RGBA frame is copied in here and pinned for the native side
	private byte[] cachedLastFrameRGBA;
	/**
	 * Value returned by pinArray; 0 means the RGBA array is not pinned.
	 */
	private long cachedLastFrameRGBAAddress;
	/**
	 * Refers to the pending frame's own camera buffer, not a copy.
	 */
	private byte[] cachedLastFrameYUV;
	private long cachedLastFrameYUVAddress;

	/**
	 * Static, so the native library is loaded once per process even if a new instance is made.
	 */
	private static boolean nativeLibraryLoaded = false;
	// Null when not created or when attaching the fragment failed
	private static FusionCamAndroid instance = null;

	// Creates the fragment, attaches it to Unity's activity and loads the native library on first use
	public static FusionCamAndroid getInstance(String nativeLibraryName) {
		if (instance == null) {
			try {
				instance = new FusionCamAndroid();
				FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.add(instance, FRAGMENT_TAG);
				// The transaction is committed asynchronously, so the fragment may not be attached
				// when this returns; requestCameraPermission defers its request for that case.
				trans.commit();
			} catch(Throwable th) {
				Log.e(TAG, "Cannot get FusionCamAndroid fragment", th);
				instance = null;
			}
		}

		if (!nativeLibraryLoaded) {
			// The flag is set only after loadLibrary returns, so a load that throws is attempted
			// again on the next call.
			System.loadLibrary(nativeLibraryName);
			nativeLibraryLoaded = true;
		}

		return instance;
	}

	// The constructed instance is remembered as the singleton
    public FusionCamAndroid() {
    	// Setting the singleton here also covers instances the framework builds through this
    	// no-argument constructor instead of getInstance.
    	FusionCamAndroid.instance = this;

    	Log.d(TAG, "Initialising " + TAG);
	}

	// Performs a permission request that was deferred until the fragment got attached
    @Override
	public void onAttach(Context context) {
    	super.onAttach(context);

		// The flag is cleared after the request, so a later attach does not ask again.
		if (wantRequestCameraPermission) {
			requestCameraPermissionInner();
			wantRequestCameraPermission = false;
		}
	}

	public boolean hasCameraPermission() {
    	// Below API 23 the permission is granted at install time, so true is returned without
    	// checking.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		}
    	return true;
	}

	// Returns true if the user has denied the permission before without choosing don't-ask-again
	public boolean shouldShowRequestCameraPermissionRationale()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        }
        return false;
	}

	public void requestCameraPermissionInner()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// happens asynchronously and user response comes through onRequestPermissionsResult
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		} else {
			// Granted at install time: there is no answer to wait for.
			waitingForUserResponse = false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first result is read because requestCameraPermissionInner asks for CAMERA
		// alone. An empty grantResults is logged as a denial, but the wait still ends.
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "User granted camera permission");
			} else {
				Log.w(TAG, "User denied camera permission");
			}
			waitingForUserResponse = false;
		}
	}

	public void requestCameraPermission()
	{
		// Set before the request; below API 23 requestCameraPermissionInner clears it at once, and
		// on API 23 and later onRequestPermissionsResult clears it.
		waitingForUserResponse = true;
		// If the fragment isn't attached yet, the request is made from onAttach

		if (this.isAdded() && this.getActivity() != null) {
			requestCameraPermissionInner();
		} else {
			wantRequestCameraPermission = true;
		}
	}

	// returns true when we're still waiting for the user to choose
	private boolean waitingForUserResponse;
	public boolean isWaitingForUserResponse()
	{
		return waitingForUserResponse;
	}

	public void destroy() {
	    // Only the camera is released here; preview, RenderScript objects and pinned arrays are
	    // freed by stopCapture.
	    if (cam != null) {
			cam.release();
			cam = null;
			activeCameraId = -1;
		}
	}

    public void refreshCameras()
    {
        // auto on old api
    }

    public int getCameraCount()
    {
        // Counted through the static API, so no camera is opened.
        return Camera.getNumberOfCameras();
    }

    public String getCameraName(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		String constructedName = "";
		// Id 0 is named Primary and every other id Secondary, then facing is appended; a front
		// camera with id 1 gives "Secondary (Front)".
		if (cameraId == 0) {
			constructedName += "Primary";
		} else {
			constructedName += "Secondary";
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			constructedName += " (Front)";
		} else {
			constructedName += " (Back)";
		}
		return constructedName;
    }

	public boolean isCameraFrontFacing(int cameraId)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/**
	 * Returns null when the camera cannot be opened or its parameters cannot be read.
	 */
	@Nullable
	private Camera.Parameters getCameraParameters(int cameraId)
    {
    	// Cameras other than the selected one are opened temporarily and released afterwards
    	Camera temp;
    	// The open camera is reused, because Camera.open throws for a camera this process already
    	// holds.
    	if (activeCameraId == cameraId) {
    		temp = cam;
		} else {
			try {
				temp = Camera.open(cameraId);
			} catch (Exception e) {
				Log.d(TAG, "Warning: getCameraParameters couldn't open requested camera: " + e.getMessage());
				return null;
			}
		}

		if (temp == null) {
            Log.d(TAG, "Warning: getCameraParameters couldn't open requested camera (" + cameraId + ")");
            return null;
        }

        Camera.Parameters parameters = null;
        try {
            parameters = temp.getParameters();
        } catch (Exception e) {
            Log.d(TAG, "Warning: getCameraParameters caught exception getting parameters: " + e.getMessage());
        }

		// Only a camera opened just for this call is released; the active one stays open.
		if (activeCameraId != cameraId) {
			temp.release();
		}

		return parameters;
    }

    public float getCameraFocalLength(int cameraId)
    {
		Camera.Parameters parameters = getCameraParameters(cameraId);
		if (parameters != null) {
			return parameters.getFocalLength();
		}
		// 0 stands for "no parameters available".
		return 0;
    }

    public int getRawCameraOrientation(int cameraId)
    {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);
        int rotation = ci.orientation;
        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front-facing orientations are mirrored: 270 becomes 90, and 0 becomes 360 because
            // the result is not reduced modulo 360.
            rotation = (360 - rotation);
        }
		return rotation;
    }

    public int getCurrentDisplayOrientation()
    {
		WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        int display_orientation = wm.getDefaultDisplay().getRotation();
		// getRotation returns 0 to 3 for the Surface.ROTATION_ constants, so multiplying by 90
		// gives degrees; ROTATION_270 (3) gives 270.
		display_orientation *= 90;
		return display_orientation;
    }

	/**
	 * Yields one format per supported preview size, in the camera's order, so an array index is
	 * the id setVideoFormat takes. All entries share one horizontal view angle, and unavailable
	 * parameters give an empty array.
	 */
	public NativeVideoFormat[] getVideoFormats(int cameraId) {
		Camera.Parameters parameters = getCameraParameters(cameraId);
		if (parameters != null) {
		    float hFov = parameters.getHorizontalViewAngle();
			List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
			NativeVideoFormat[] formats = new NativeVideoFormat[supportedSizes.size()];
			for (int i = 0; i < formats.length; i++) {
			    Camera.Size size = supportedSizes.get(i);
			    // the frame rate isn't queried, every format reports 30
                formats[i] = new NativeVideoFormat(size.width, size.height, 30, hFov);
            }
			return formats;
		}
		return new NativeVideoFormat[0];
	}

	public boolean selectCamera(int cameraId)
    {
    	// activeCameraId is reset before the open attempt, so a failed open leaves no camera
    	// marked active.
    	if (activeCameraId != -1) {
    		cam.release();
		}
    	activeCameraId = -1;
        try {
			cam = Camera.open(cameraId);
        } catch(Exception e) {
			Log.d(TAG, "Warning: selectCamera couldn't open requested camera: " + e.getMessage());
			return false;
        }

        if (cam == null) {
            Log.d(TAG, "Warning: selectCamera couldn't open requested camera (" + cameraId + ")");
            return false;
        }

        activeCameraId = cameraId;
        return true;
    }

	public void setVideoFormat(int nativeFormatId)
    {
		selectedNativeVideoFormatId = nativeFormatId;
		// Requires an active camera, and the id must index the same list getVideoFormats returns
		// for it.
		NativeVideoFormat[] nativeVideoFormats = getVideoFormats(activeCameraId);
		selectedNativeVideoFormat = nativeVideoFormats[selectedNativeVideoFormatId];
		// Four bytes per pixel for RGBA; 640x480 gives 1,228,800 bytes.
		cachedLastFrameRGBA = new byte[selectedNativeVideoFormat.width * selectedNativeVideoFormat.height * 4];
    }

	public boolean startAutoFocus()
	{
		if (cam == null) {
			Log.w(TAG, "Can't auto-focus when we don't have a camera");
			return false;
		}

		Camera.Parameters params = getCameraParameters(activeCameraId);
		if (params == null) {
			return false;
		}

		// setParameters is called only when the focus mode actually changes.
		if (!params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				Log.w(TAG, "Auto-focus mode not supported");
				return false;
			}
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			cam.setParameters(params);
			Log.d(TAG, "Entering auto-focus mode");
		}

		// Cleared by the callback when the focus pass ends, whether it succeeded or failed.
		doingAutoFocus = true;
		Log.d(TAG, "Starting auto-focus");
		cam.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (!success) {
					Log.w(TAG, "Auto-focus failed");
				} else {
					Log.d(TAG, "Auto-focus succeeded");
				}
				doingAutoFocus = false;
			}
		});
		return true;
	}

	/**
	 * Returns true when the camera is already in continuous video focus or was switched into it,
	 * and false when the mode is unsupported or parameters cannot be read.
	 */
	public boolean enterContinuousVideoMode()
	{
		Camera.Parameters params = getCameraParameters(activeCameraId);
		if (params == null) {
			return false;
		}
		if (!params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				Log.w(TAG, "Continuous video mode not supported");
				return false;
			}
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			Log.d(TAG, "Entered continuous video mode");
			cam.setParameters(params);
		}
		return true;
	}

	private boolean doingAutoFocus;
	public boolean startCapture()
	{
	    Camera.Parameters params;

		try {
			// Any exception here, including the NullPointerException thrown when no camera is
			// open, makes startCapture return false before any state changes.
			params = cam.getParameters();
		} catch (Exception e) {
			return false;
		}

		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		if (params.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		}

		if (params.isVideoStabilizationSupported()) {
			params.setVideoStabilization(true);
		}

		// Camera.Size equality compares width and height, so contains checks the exact pair
		// against the supported preview sizes.
		Camera.Size newVideoSize = cam.new Size(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
	    if (!params.getSupportedPreviewSizes().contains(newVideoSize)) {
			Log.e(TAG, "startCapture failed because preview size not supported by device!");
			return false;
		}
		params.setPreviewSize(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
		params.setPictureSize(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
		// Raw parameter written as "WIDTHxHEIGHT", for example "1280x720".
		params.set("video-size", selectedNativeVideoFormat.width + "x" + selectedNativeVideoFormat.height);

		List<Integer> supportedFormats = params.getSupportedPreviewFormats();
		if (supportedFormats.contains(ImageFormat.NV21)) {
			params.setPreviewFormat(ImageFormat.NV21);
		} else {
			Log.e(TAG, "startCapture failed because NV21 format not supported by device!");
			return false;
		}
		params.setRecordingHint(true);

		cam.setParameters(params);

		try {
			// The camera needs a preview target to deliver frames
			previewTexture = new SurfaceTexture(0);
			cam.setPreviewTexture(previewTexture);
		} catch (Exception e) {
			Log.e(TAG, "startCapture failed to attach a surface texture for camera preview");
			if (previewTexture != null) {
				previewTexture.release();
				previewTexture = null;
			}
			return false;
		}

		// NV21 has 12 bits per pixel, and 1.5 rounded up gives 2 bytes. A 640x480 buffer is
		// therefore 614,400 bytes, while the frame itself needs 460,800.
		int bytesPerPixel = (int) Math.ceil(ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0f);
		int bufferSize = selectedNativeVideoFormat.width * selectedNativeVideoFormat.height * bytesPerPixel;

		for (int i = 0; i < MAX_PENDING_FRAMES; i++) {
			byte[] buffer = new byte[bufferSize];
			// These buffers are the only ones the camera fills; each returns to it through
			// discardOldestFrame.
			cam.addCallbackBuffer(buffer);
		}

		cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] bytes, Camera camera) {
			    if (bytes == null) {
                    // The camera delivers null when a callback buffer is too small for a frame,
                    // and that buffer is not queued again.
                    Log.e(TAG, "setPreviewCallbackWithBuffer: bytes null, callback buffer probably incorrectly sized");
                } else {
					// New frames go to the tail, stamped on arrival, so index 0 is always the
					// oldest.
					pendingFrames.add(new PendingFrame(bytes));
                }
			}
		});

		cam.startPreview();

		yuvConvertScript = RenderScript.create(UnityPlayer.currentActivity);
		// The intrinsic reads NV21 bytes from a flat U8 allocation and writes four-byte pixels.
		yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(yuvConvertScript, Element.U8_4(yuvConvertScript));
		// The input allocation is exactly bufferSize long, so a whole callback buffer copies into
		// it.
		Type.Builder yuvType = new Type.Builder(yuvConvertScript, Element.U8(yuvConvertScript)).setX(bufferSize);
		yuvIn = Allocation.createTyped(yuvConvertScript, yuvType.create(), Allocation.USAGE_SCRIPT);
		yuvToRgbIntrinsic.setInput(yuvIn);

		Type.Builder rgbaType = new Type.Builder(yuvConvertScript, Element.RGBA_8888(yuvConvertScript))
				.setX(selectedNativeVideoFormat.width)
				.setY(selectedNativeVideoFormat.height);
		rgbaOut = Allocation.createTyped(yuvConvertScript, rgbaType.create(), Allocation.USAGE_SCRIPT);

		return true;
	}

	private class PendingFrame {
	    PendingFrame(byte[] yuvData) {
	        this.yuvData = yuvData;
            this.timestamp = System.currentTimeMillis();
        }
        byte[] yuvData;
        // wall-clock time in milliseconds when the frame arrived
        long timestamp;
    }

	public int getAvailableFrameCount()
    {
        return pendingFrames.size();
    }

    public void discardOldestFrame()
    {
		// Throws when no frame is pending; check getAvailableFrameCount first.
		byte[] buffer = pendingFrames.remove(0).yuvData;

		if (cachedLastFrameRGBAAddress != 0) {
			releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
			cachedLastFrameRGBAAddress = 0;
		}

		// The YUV pin refers to this same buffer, so it is released before the camera gets the
		// buffer back to write into.
		if (cachedLastFrameYUVAddress != 0) {
			releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
			cachedLastFrameYUVAddress = 0;
		}

		// hand the buffer back to the camera so it can deliver another frame
		cam.addCallbackBuffer(buffer);
    }

	public long getOldestFrameRGBA(int expectedWidth, int expectedHeight)
    {
		// expectedWidth+Height ensure the caller's frame size matches the one configured with setVideoFormat
    	if (expectedWidth != selectedNativeVideoFormat.width || expectedHeight != selectedNativeVideoFormat.height) {
    		Log.d(TAG, "Warning: getOldestFrameRGBA expected frame size did not match that configured with setVideoFormat");
    		return 0;
		}

        // The frame stays in the list, so repeated calls convert the same oldest frame again.
        byte[] buffer = pendingFrames.get(0).yuvData;

		// The unchecked copy skips the element-type check between the byte array and the U8
		// allocation.
		yuvIn.copyFromUnchecked(buffer);
		yuvToRgbIntrinsic.forEach(rgbaOut);
		rgbaOut.copyTo(cachedLastFrameRGBA);

		// The address stays valid until discardOldestFrame, stopCapture or the next call releases it.
		// Zero means nothing is pinned.
		if (cachedLastFrameRGBAAddress != 0) {
			releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
		}
		cachedLastFrameRGBAAddress = pinArray(cachedLastFrameRGBA);
		return cachedLastFrameRGBAAddress;
    }

    public long getOldestFrameYUV(int expectedWidth, int expectedHeight)
    {
        if (expectedWidth != selectedNativeVideoFormat.width || expectedHeight != selectedNativeVideoFormat.height) {
            Log.d(TAG, "Warning: getOldestFrameYUV expected frame size did not match that configured with setVideoFormat");
            return 0;
        }

        if (cachedLastFrameYUVAddress != 0) {
            releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
        }
        // The camera buffer itself is pinned, so its contents stay valid only until
        // discardOldestFrame returns it to the camera.
        cachedLastFrameYUV = pendingFrames.get(0).yuvData;
        cachedLastFrameYUVAddress = pinArray(cachedLastFrameYUV);
        return cachedLastFrameYUVAddress;
    }

    public long getOldestFrameTimestamp()
    {
        // Milliseconds from System.currentTimeMillis, taken when the frame reached the callback;
        // throws when no frame is pending.
        return pendingFrames.get(0).timestamp;
    }

    public void stopCapture() {
        try {
            cam.stopPreview();
            cam.setPreviewCallback(null);
            cam.setPreviewTexture(null);
			previewTexture.release();
            previewTexture = null;
        } catch (Exception e) {
            Log.d(TAG, "Failed to remove preview from camera: " + e.getMessage());
        }

        // Queued buffers are dropped rather than returned to the camera; the next startCapture
        // allocates new ones.
        pendingFrames.clear();

		// The RenderScript objects are made again by the next startCapture.
		if (yuvConvertScript != null) {
			rgbaOut.destroy();
			yuvIn.destroy();
			yuvToRgbIntrinsic.destroy();
			yuvConvertScript.destroy();
			yuvConvertScript = null;
		}

		if (cachedLastFrameRGBAAddress != 0) {
			releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
			cachedLastFrameRGBAAddress = 0;
		}
		// startCapture does not allocate this array, so setVideoFormat must run again before RGBA
		// frames can be read after a restart.
		cachedLastFrameRGBA = null;

		if (cachedLastFrameYUVAddress != 0) {
		    releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
		    cachedLastFrameYUVAddress = 0;
        }
		cachedLastFrameYUV = null;
    }

	/**
	 * Provided by the library getInstance loads; the value returned is both the address given to
	 * callers and the id passed back to releaseArray.
	 */
	private static native long pinArray(byte[] a);
	private static native void releaseArray(byte[] a, long pinId);

	/**
	 * One preview size of a camera; getVideoFormats always fills maxFps with 30.
	 */
	private class NativeVideoFormat {
		public final int width;
		public final int height;
		public final int maxFps;
		public final float horizontalFieldOfView;

		public NativeVideoFormat(int width, int height, int maxFps, float horizontalFieldOfView) {
			this.width = width;
			this.height = height;
			this.maxFps = maxFps;
			this.horizontalFieldOfView = horizontalFieldOfView;
		}
	}

	/**
	 * Log tag shared by every message in this class.
	 */
	public static final String TAG = "SelvoTra-FusionCam";
}
