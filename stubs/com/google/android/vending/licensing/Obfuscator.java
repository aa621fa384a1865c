// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing.Obfuscator):
// reversible obfuscation of stored licence data.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
