package com.obvotra.components.images.wasp;

import android.os.Build;

/**
 * Class with several utils methods.
 */
final class AppUtils {
    /**
     * API level of Android 2.3 (Gingerbread).
     */
    private static final int SDK_NINE_API_LEVEL = 9;

    /**
     * API level of Android 3.0 (Honeycomb).
     */
    private static final int SDK_HONEYCOMB_API_LEVEL = 11;

    /**
     * Check that code is running on Honeycomb or an above version.
     *
     * @return true if is a Honeycomb API Level or above, false otherwise.
     */
    public static boolean isHoneycombPlus() {
        // SDK_INT is the device's API level, not the level the app was built against.
        return Build.VERSION.SDK_INT >= SDK_HONEYCOMB_API_LEVEL;
    }

    /**
     * Check that code is running on Nine or an above version.
     *
     * @return true if is a Nine API Level or above, false otherwise.
     */
    public static boolean isNinePlus() {
        return Build.VERSION.SDK_INT >= SDK_NINE_API_LEVEL;
    }
}
