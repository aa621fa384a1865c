package com.obvotra.components.featured;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric would load org.apache.http from android-all, whose legacy HttpClient lacks what
 * HttpClient 4.5 (SendToFeatured's upload) needs; this takes it from the class path instead
 * (where the pom puts HttpClient 4.5 and its core ahead of android-all).
 */
public class HttpClientRunner extends RobolectricTestRunner {
    public HttpClientRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // a class too: packages are not part of a sandbox's identity, so without it a
                // sandbox made for other tests (with the legacy classes) would be reused
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
    }
}
