package com.obvotra.components.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.obvotra.components.images.wasp.BaseBitmapObserver;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapUtils;

/**
 * Shows an image url (or local path) in a LoaderImageView: at once from the BitmapHelper cache,
 * otherwise when its background load ends, optionally with the view's spinner meanwhile.
 */
public class ImageLoader {

    private Context context;
    private boolean showSpinner;

    public ImageLoader(Context context, boolean showSpinner) {
        this.context = context;
        this.showSpinner = showSpinner;
    }

    /**
     * Call on the UI thread. The view is set on the activity's UI thread, which also hides the
     * spinner.
     */
    public void displayImage(String url, final Activity activity, final LoaderImageView imageView) {
        BitmapHelper bh = BitmapHelper.getInstance();
        Bitmap bitmap = bh.getBitmap(url);
        if (BitmapUtils.isBitmapValid(bitmap)) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (showSpinner) {
            imageView.setSpinner();
        }
        bh.registerBitmapObserver(context, new BaseBitmapObserver(url, new Handler()) {
            @Override
            protected void doLoad(BitmapHelper.BitmapRef ref, final Bitmap loaded) {
                if (!BitmapUtils.isBitmapValid(loaded)) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }
}
