package com.selvotra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selvotra.fusioncam.FusionCamAndroid;
import com.selvotra.nativehelpers.DeepLinkReceiver;
import com.selvotra.nativehelpers.NativeHelpers;
import com.selvotra.nativehelpers.PermissionsManager;
import com.selvotra.notifications.NotificationService;
import com.selvotra.notifications.adm.AdmManager;
import com.selvotra.notifications.fcm.FcmManager;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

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
}
