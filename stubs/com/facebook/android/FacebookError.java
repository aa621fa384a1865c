// Stand-in for the old Facebook Android SDK (com.facebook.android.FacebookError): an error the
// Graph API reported. A Throwable, not an Exception, as callers catch it after Exception.
package com.facebook.android;

public class FacebookError extends Throwable {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
