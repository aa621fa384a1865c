/*
 * Drives Adjust's background choice end to end: Add > Background opens ChooseBgCat, whose rows
 * pick a plain colour through a ColorPickerDialog3, open a category's image grid in MainLazyMenu,
 * or remove the background. Results travel back down the chain of activities, and the test checks
 * the canvas colour and compares the displayed image with what is served at the chosen URL.
 */
package com.lanritro;

import static com.lanritro.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.obvotra.components.dialogs.ColorPickerDialog3;
import com.obvotra.components.images.LoaderImageView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void plainColourThenACategorysImageThenRemove() throws Exception {
        Adjust adjust = start(null);
        View canvas = adjust.findViewById(R.id.menulayout);
        LoaderImageView background = (LoaderImageView) adjust.findViewById(R.id.background);

        chooseBackground(adjust, 1); // Plain color
        // The picker's own layout is the first child of the dialog's content frame; its child 0 is
        // the colour square and child 2 the OK button.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog3);
        View square = picker.getChildAt(0);
        // Touch coordinates on the square mean nothing until it has been laid out with a real
        // size.
        Wait.until(() -> square.getHeight() > 0);
        long t = SystemClock.uptimeMillis(); // the square's top right corner: full saturation and value, hue 0
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getHeight(), 0, 0));
        picker.getChildAt(2).performClick(); // OK
        assertEquals(Color.RED, ((ColorDrawable) canvas.getBackground()).getColor());

        ChooseBgCat cats = chooseBackground(adjust, 17); // Nature
        MainLazyMenu menu = next(cats, MainLazyMenu.class);
        // Row 17 hands its category to the grid screen as a query string in the chosenCat extra.
        assertEquals("?cat=nature", menu.getIntent().getStringExtra("chosenCat"));
        tap((GridView) menu.findViewById(R.id.gridview), 1);
        // Grid position 1 is the second tile, which is why the expected file name ends in _2.
        String url = shadowOf(menu).getResultIntent().getStringExtra("chosenBg");
        assertEquals("http://static.example/backgrounds/nature_2.jpg", url);
        back(cats, menu);
        back(adjust, cats);
        // The picture reaches the view only after the result has been delivered to Adjust, so the
        // drawable is awaited before it is read.
        Wait.until(() -> background.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        Bitmap served;
        // Decoded again from the same URL so the shown bitmap can be compared with the served one
        // by width and by one pixel.
        try (InputStream in = new URL(url).openStream()) { served = BitmapFactory.decodeStream(in); }
        assertEquals(served.getWidth(), shown.getWidth());
        assertEquals(served.getPixel(320, 240), shown.getPixel(320, 240));
        assertTrue(background.getChildAt(1).isShown());

        chooseBackground(adjust, 0); // Remove
        assertFalse(background.getChildAt(1).isShown());
        assertEquals(Color.BLACK, ((ColorDrawable) canvas.getBackground()).getColor());
    }

    /** Add > Background > row of ChooseBgCat; a row that answers at once hands its result back. */
    static ChooseBgCat chooseBackground(Adjust adjust, int row) throws Exception {
        adjust.findViewById(R.id.add).performClick();
        tap(addDialog().getListView(), 2);
        ChooseBgCat cats = next(adjust, ChooseBgCat.class);
        tap((ListView) cats.findViewById(R.id.ListView01), row);
        // When the tap has already finished ChooseBgCat, its result is handed to Adjust here;
        // otherwise ChooseBgCat stays open so the caller can go on into the next screen, as with
        // row 17.
        if (cats.isFinishing()) back(adjust, cats);
        return cats;
    }
}
