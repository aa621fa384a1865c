// Stand-in for the Google Play Licensing Library
// (com.google.android.vending.licensing.ServerManagedPolicy). The licence server always refuses,
// so there is never a granted licence to keep.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
