/*
 * Tests the image views that show a spinner while a picture loads, and the shared BitmapHelper
 * that hands loaded bitmaps to the observer of each list row. The first test takes a
 * SpinnerLoaderImageView from spinner, to a local bitmap, to a load by url. It then checks that
 * destroying it leaves the bitmap a second view shares still usable. The second test registers
 * resource loaders with the BitmapHelper singleton and checks the delivered drawable and the copy
 * cached under "key?position". It also checks that a row whose tag changed before delivery ignores
 * the late image.
 */
package com.obvotra.components.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserverLio;
import com.obvotra.components.images.wasp.ResourceBitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own fully set-up
     * activity.
     */
    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Counts only direct children that are visible ProgressBars, so a bar nested deeper or a
     * hidden one adds nothing; one visible and one gone bar give 1.
     */
    static int spinning(ViewGroup v) {
        int n = 0;
        for (int i = 0; i < v.getChildCount(); i++)
            if (v.getChildAt(i) instanceof ProgressBar && v.getChildAt(i).getVisibility() == View.VISIBLE)
                n++;
        return n;
    }

    @Test
    public void spinnerShowsUntilTheImageArrives() {
        SpinnerLoaderImageView view = new SpinnerLoaderImageView(a);
        view.setSpinner();
        assertEquals(1, spinning(view));
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(photo);
        assertEquals(0, spinning(view));
        assertSame(photo, ((BitmapDrawable) view.getDrawable()).getBitmap());
        view.setCenterCrop();
        // The inner ImageView is expected as the second direct child; if the children are
        // reordered, this cast fails before the scale type is checked.
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) view.getChildAt(1)).getScaleType());

        // by its url, from the server; a view that shows the same image keeps it when this one goes
        String url = "http://static.example/stickers/22_1.png";
        view.setImageBitmap(url);
        // The downloaded image is 200 pixels wide and the earlier photo is 30, so the width shows
        // when the new bitmap has replaced it.
        Wait.until(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 200);
        LoaderImageView other = new LoaderImageView(a);
        other.setImageBitmap(url);
        // The other view loads the same url before this one is destroyed, so the assertion catches
        // a shared bitmap being recycled along with this view.
        view.destroy();
        assertFalse(((BitmapDrawable) other.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void resourceLoaderFeedsTheObserverOfItsRow() throws Exception {
        BitmapHelper bh = BitmapHelper.getInstance();
        Handler ui = new Handler(Looper.getMainLooper());
        ImageView row3 = new ImageView(a), row4 = new ImageView(a);
        // The observer's key and position are joined with "?" for the cache lookup below, giving
        // "res:lanritro?3".
        bh.registerBitmapObserver(a, new BitmapObserverLio(row3, "res:lanritro", "3", ui),
                new ResourceBitmapLoader(a.getResources(), R.drawable.lanritro));
        Wait.until(() -> row3.getDrawable() != null);
        assertEquals(48, ((BitmapDrawable) row3.getDrawable()).getBitmap().getWidth());
        assertEquals(48, bh.getBitmap("res:lanritro?3").getHeight());

        // a row reused for another position before its image came drops that image
        bh.registerBitmapObserver(a, new BitmapObserverLio(row4, "res:photofacer", "4", ui),
                new ResourceBitmapLoader(a.getResources(), R.drawable.photofacer));
        // Retagging the row for position 5 after registering for position 4 mimics a recycled list
        // row; delivery is then expected only while the tag still reads "res:photofacer?4".
        row4.setTag("res:photofacer?5");
        Wait.until(() -> bh.getBitmap("res:photofacer?4") != null);
        // Idling the main looper runs any delivery posted to the ui handler; without it the null
        // check would pass only because nothing had run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row4.getDrawable());
    }
}
