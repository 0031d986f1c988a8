// Stand-in for the Amazon device's messaging service: its check that the app's manifest declares an ADM
// receiver and an ADM handler service.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class ADMManifest {
    /**
     * This stub checks only that some declared receiver and some declared service extend the two
     * ADM base classes; the library's check also requires ADM's permissions in the manifest.
     */
    public static void checkManifestAuthoredProperly(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package not found: " + context.getPackageName(), e);
        }
        if (!declares(context, info.receivers, ADMMessageReceiver.class)) {
            throw new IllegalStateException("The manifest declares no receiver that extends " + ADMMessageReceiver.class.getName());
        }
        if (!declares(context, info.services, ADMMessageHandlerBase.class)) {
            throw new IllegalStateException("The manifest declares no service that extends " + ADMMessageHandlerBase.class.getName());
        }
    }

    private static boolean declares(Context context, ComponentInfo[] components, Class<?> base) {
        if (components == null) {
            return false;
        }
        for (ComponentInfo component : components) {
            try {
                if (base.isAssignableFrom(Class.forName(component.name, false, context.getClassLoader()))) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                // a component whose class is missing declares nothing
            }
        }
        return false;
    }
}
