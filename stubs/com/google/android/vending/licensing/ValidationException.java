// Stand-in for the Google Play Licensing Library
// (com.google.android.vending.licensing.ValidationException): obfuscated data failed to check.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
