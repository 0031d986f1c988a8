/*
 * Custom permission names, each prefixed with the application's package, for cloud-to-device
 * messages and local notifications.
 */
package com.selvotra.warhammerageofsigmar;

public final class Manifest {

    public static final class permission{
        public static final String C2D_MESSAGE = "com.selvotra.warhammerageofsigmar.permission.C2D_MESSAGE";
        public static final String LOCAL_NOTIFICATION = "com.selvotra.warhammerageofsigmar.permission.LOCAL_NOTIFICATION";

    }
}
