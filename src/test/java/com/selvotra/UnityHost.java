package com.selvotra;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selvotra.fusioncam.FusionCamAndroid;
import com.selvotra.nativehelpers.DeepLinkReceiver;
import com.selvotra.nativehelpers.NativeHelpers;
import com.selvotra.nativehelpers.PermissionsManager;
import com.selvotra.notifications.NotificationService;
import com.selvotra.notifications.adm.ADMMessageHandler;
import com.selvotra.notifications.adm.AdmManager;
import com.selvotra.notifications.fcm.FcmManager;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Plays Unity's part: a new app process, with the plug-ins' static state as it is at start, and the game's activity. */
public final class UnityHost {
    private static final Class<?>[] PLUG_INS_AND_SERVICES = {
            FusionCamAndroid.class, PermissionsManager.class, DeepLinkReceiver.class, NativeHelpers.class,
            NotificationService.class, AdmManager.class, FcmManager.class, FirebaseApp.class, FirebaseInstanceId.class,
    };

    private UnityHost() {
    }

    /** Clears what a process keeps between two runs of the game, then creates Unity's activity from the intent. */
    public static UnityPlayerActivity start(Intent intent) {
        try {
            for (Class<?> type : PLUG_INS_AND_SERVICES) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        if (field.get(null) instanceof Map) {
                            ((Map<?, ?>) field.get(null)).clear();
                        } else {
                            field.set(null, null);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Answers the permission dialog that the activity started last, as the user would. */
    public static void answerPermissionRequest(Activity activity, String[] permissions, int[] results) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Plays the system: runs the service that the app started last with the intent it was started with, and waits for it. */
    public static void runStartedService(Application application, Class<? extends Service> type) {
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        if (!started.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started + " instead of " + type.getName());
        }
        Robolectric.buildService(type, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** Plays the ADM service: broadcasts to the app's ADM receiver and runs the handler service that it starts. */
    public static void deliverAdmBroadcast(Activity activity, Intent broadcast) {
        activity.sendBroadcast(broadcast.setPackage(activity.getPackageName()).addCategory(activity.getPackageName()));
        runStartedService(activity.getApplication(), ADMMessageHandler.class);
    }

    /** Reads the bytes at an address, as Unity's native side reads a pinned frame. */
    public static byte[] readNative(long address, int length) {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Unsafe unsafe = (Unsafe) field.get(null);
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = unsafe.getByte(address + i);
            }
            return bytes;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The fields that Unity reads from one of FusionCamAndroid's video formats. */
    public static List<Object> videoFormat(Object format) {
        List<Object> values = new ArrayList<>();
        try {
            for (String name : new String[] {"width", "height", "maxFps", "horizontalFieldOfView"}) {
                Field field = format.getClass().getField(name);
                field.setAccessible(true);
                values.add(field.get(format));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return values;
    }

    /** Plays the device: a camera that Robolectric's camera reports. */
    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Plays the device: installs the Play services app. */
    public static void installPlayServices(Context context) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
    }
}
