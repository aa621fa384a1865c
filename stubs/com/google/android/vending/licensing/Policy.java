// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing.Policy):
// the reasons passed to LicenseCheckerCallback, with the library's values.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
