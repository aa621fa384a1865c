/*
 * Drives the sticker flow from end to end. From the canvas screen, the add dialog's fourth entry
 * opens the category list. A category leads to its subcategories, and a subcategory leads to a
 * grid of thumbnails. The chosen sticker's address then travels back as a result, one screen at a
 * time, until the canvas adds it as a selected layer. The test then checks two more things: the
 * category just used is offered first next time, and a sticker whose download fails adds no layer
 * but shows the no-internet message. Wait.until covers every step that depends on background
 * loading.
 */
package com.lanritro;

import static com.lanritro.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvotra.components.images.CustomDrawableView;
import com.obvotra.components.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @Test
    public void aStickerFromASubcategoryLandsOnTheCanvasAndItsCategoryIsOfferedNextTime() throws Exception {
        // With a null intent no link is followed, so the add dialog is expected to appear by
        // itself; the wait covers the delay before it is shown.
        Adjust adjust = start(null);
        Wait.until(() -> addDialog() != null);
        // Index 3 opens the sticker categories; the same index is tapped again after the add
        // button is pressed later.
        tap(addDialog().getListView(), 3);

        // The category screen is the activity the canvas starts in reply to that tap.
        ChooseStickerCat cat = next(adjust, ChooseStickerCat.class);
        ListView cats = (ListView) cat.findViewById(R.id.ListView01);
        Wait.until(() -> cats.getAdapter().getCount() == 5); // last chosen + the 4 served, "Backgrounds" and one with no id left out
        tap(cats, 2); // Animals
        ChooseStickerSubcat subcat = next(cat, ChooseStickerSubcat.class);
        // The tapped row's id is passed in chosenCatId, so the row at position 2 must carry id
        // "2".
        assertEquals("2", subcat.getIntent().getStringExtra("chosenCatId"));
        ListView subcats = (ListView) subcat.findViewById(R.id.ListView01);
        Wait.until(() -> subcats.getAdapter().getCount() == 3); // the served "Fish" has no id
        tap(subcats, 1); // Dogs
        MainLazyMenu menu = next(subcat, MainLazyMenu.class);
        GridView grid = (GridView) menu.findViewById(R.id.gridview);
        // The grid has children before the real image arrives, so only a bitmap width of 65 dp in
        // pixels shows that the served thumbnail has replaced the first one.
        Wait.until(() -> grid.getChildCount() > 0 && thumb(grid).getWidth() == Utils.dpToPixels(menu, 65)); // no longer the placeholder
        // The loaded thumbnail's corner stays transparent, so the image keeps the alpha of the
        // served file.
        assertEquals(Color.TRANSPARENT, thumb(grid).getPixel(0, 0));
        tap(grid, 0);
        // Tapping the first thumbnail sets the grid screen's result, with the full sticker address
        // in chosenBg.
        assertEquals("http://static.example/stickers/22_1.png", shadowOf(menu).getResultIntent().getStringExtra("chosenBg"));
        // The result goes back one screen at a time: subcategory, then category, then canvas, so
        // each screen receives the result of the screen it started.
        back(subcat, menu);
        back(cat, subcat);
        back(adjust, cat);

        FrameLayout canvas = (FrameLayout) adjust.findViewById(R.id.framelayout);
        // The sticker is downloaded in the background, so the layer only appears once the wait
        // lets that finish.
        Wait.until(() -> canvas.getChildCount() == 1);
        CustomDrawableView layer = (CustomDrawableView) canvas.getChildAt(0);
        // The new layer is selected and keeps the served width of 200; a transparent corner with
        // an opaque centre shows the disc's alpha survived.
        assertTrue(layer.selected);
        assertEquals(200, layer.bmp.getWidth());
        assertEquals(Color.TRANSPARENT, layer.bmp.getPixel(2, 2)); // the served sticker: a disc on transparency
        assertEquals(255, Color.alpha(layer.bmp.getPixel(100, 100)));

        // No wait is needed here, because the dialog is shown by the click itself.
        adjust.findViewById(R.id.add).performClick();
        tap(addDialog().getListView(), 3);
        ChooseStickerCat again = next(adjust, ChooseStickerCat.class);
        // The category just used, 22, is the same number that leads the chosen sticker's file
        // name, and it comes back as lastChosenCat.
        assertEquals("22", again.getIntent().getStringExtra("lastChosenCat"));
        tap((ListView) again.findViewById(R.id.ListView01), 0); // "last chosen"
        // Choosing the first row skips the subcategories and opens the grid directly for category
        // 22.
        assertEquals("22", next(again, MainLazyMenu.class).getIntent().getStringExtra("chosenCat"));

        // a sticker whose download fails adds no layer, and the person is told
        shadowOf(adjust).receiveResult(again.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("chosenBg", "http://gone.example/stickers/22_1.png"));
        // The progress view going GONE marks the end of the failed download, and the layer count
        // is checked only after that, so a late layer would still be caught.
        Wait.until(() -> adjust.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(1, canvas.getChildCount());
        assertEquals(adjust.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the bitmap of the first cell's image; the cast throws if that drawable is not a
     * BitmapDrawable.
     */
    static Bitmap thumb(GridView grid) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
    }
}
