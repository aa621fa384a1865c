// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.development.ADMManifest): the
// SDK's development-time manifest check.
package com.amazon.device.messaging.development;

import android.content.Context;

public final class ADMManifest {

    public static void checkManifestAuthoredProperly(Context context) {
        // A development aid only: the stand-in has no ADM permissions or features to check for.
    }
}
