/*
 * Like a plain bitmap observer, except it shows a scaled copy. Once the bitmap loads, it asks
 * BitmapHelper for the bitmap at refUri scaled to width by height. It then posts that copy to the
 * UI thread, and the copy is set only if the view's tag still equals the url.
 */
package com.obvotra.components.images.wasp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapScaledObserver extends BaseBitmapObserver {

    private final WeakReference<ImageView> viewRef;
    private int width;
    private int height;
    private Context context;

    public BitmapScaledObserver(Context c, ImageView imgView, String url,
                                Handler uiThreadHandler, int width, int height) {
        super(url, uiThreadHandler);
        context = c;
        viewRef = new WeakReference<ImageView>(imgView);
        this.width = width;
        this.height = height;
        imgView.setTag(url);

    }

    @Override
    protected void doLoad(BitmapHelper.BitmapRef ref, Bitmap bitmap) {

        final ImageView actualView = viewRef.get();

        // A collected view or an invalid bitmap stops the load before any scaling work is done.
        if (actualView == null || !BitmapUtils.isBitmapValid(bitmap)) {
            return;
        }

        final String refUri = ref.getUri();

        // The scaling runs in doLoad, before the post, so the UI thread only sets the result. The
        // bitmap that was passed in is only checked for validity and is never shown itself.
        final Bitmap resized = BitmapHelper.getInstance()
                .getScaledBitmap(context, refUri, width, height);

        getHandler().post(new Runnable() {

            @Override
            public void run() {
                // A tag that has since changed to another url means the view was reused, so the
                // stale result is dropped.
                if (refUri.equals(actualView.getTag())) {
                    actualView.setImageBitmap(resized);
                }
            }
        });
    }
}
