/*
 * Gives asynchronous Graph request listeners a shared default for the four failure callbacks of
 * AsyncFacebookRunner.RequestListener. Each callback writes the exception message and stack trace
 * through Utils under the tag "Facebook". Subclasses in this package supply only onComplete, and
 * the state argument is ignored here.
 */
package com.obvotra.components.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.obvotra.components.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Skeleton base class for RequestListeners, providing default error
 * handling. Applications should handle these error conditions.
 *
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    /**
     * Nothing is shown to the person, so a failed request leaves only a log entry and the screen
     * that started it stays as it was.
     */
    public void onFacebookError(FacebookError e, final Object state) {
    	Utils.log_e("Facebook", e.getMessage());
        Utils.log_printStackTrace(e);
    }

    public void onFileNotFoundException(FileNotFoundException e,
            final Object state) {
    	Utils.log_e("Facebook", e.getMessage());
        Utils.log_printStackTrace(e);
    }

    public void onIOException(IOException e,  final Object state) {
    	Utils.log_e("Facebook", e.getMessage());
        Utils.log_printStackTrace(e);
    }

    public void onMalformedURLException(MalformedURLException e,
            final Object state) {
    	Utils.log_e("Facebook", e.getMessage());
        Utils.log_printStackTrace(e);
    }
}
