// Stand-in for the legacy Google AdMob SDK (com.google.ads.AdRequest). No ad network answers it.
package com.google.ads;

public class AdRequest {

    public static final String TEST_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    public enum ErrorCode {
        NO_FILL
    }

    public AdRequest addTestDevice(String testDevice) {
        // Test ads come from the ad network too, and there is none: nothing to mark.
        return this;
    }
}
