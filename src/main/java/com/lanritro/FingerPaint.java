/*
 * Configures the shared finger-paint activity, calling setResources and setBlur before the
 * superclass onCreate runs.
 */
package com.lanritro;

import android.os.Bundle;

import com.obvotra.components.activities.FingerPaintActivity;

public class FingerPaint extends FingerPaintActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setResources(Adjust.class, false, true);

        setBlur(true);

        super.onCreate(savedInstanceState);
    }
}
