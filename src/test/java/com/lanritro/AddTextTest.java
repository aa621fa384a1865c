/*
 * Robolectric tests that drive Adjust and AddText as a person would, then check the layers Adjust
 * gains, the toasts and the option lists' rows. Robolectric records an activity started for a
 * result without running it, so the helpers take that intent, build the activity from it, act on
 * it, and hand its result back through receiveResult. The main looper only runs queued work when
 * idle is called, and Wait.until polls where a result comes later than the click that caused it.
 */
package com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.obvotra.components.Wait;

/** Add > Text from Adjust against the stand-in server, which renders the text PNG. */
@RunWith(RobolectricTestRunner.class)
public class AddTextTest {

    /**
     * Runs the main looper's tasks that fall due within the next 50 ms of its clock, including
     * delayed posts and results handed back from other threads.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens the option list the last click in parent started and waits for its rows. */
    static OptionList openList(Activity parent, Class<? extends OptionList> cls, int rows) throws Exception {
        // getNextStartedActivityForResult takes the latest request off the queue, and building the
        // list from that same intent lets pick pass list.getIntent() back as the request.
        OptionList list = Robolectric.buildActivity(cls, shadowOf(parent).getNextStartedActivityForResult().intent).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.ListView);
        Wait.until(() -> {
            // Moving the selection to the last row is what makes the list load its next page;
            // polling stops once at least rows rows exist, so more may follow.
            lv.setSelection(lv.getCount() - 1); // scrolled to the end, as a person pages on
            return lv.getCount() >= rows;
        });
        return list;
    }

    /**
     * The click must make the list finish itself; its result intent is then delivered to the
     * parent's onActivityResult as RESULT_OK for the request that started it.
     */
    static void pick(Activity parent, OptionList list, int position) {
        ((ListView) list.findViewById(R.id.ListView)).performItemClick(null, position, position);
        assertTrue(list.isFinishing());
        shadowOf(parent).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
    }

    /** Add > Text on Adjust, options set by choose, the text typed, Go; AddText's result back to Adjust. */
    static void addText(Adjust adjust, String text, Consumer<AddText> choose) throws Exception {
        shadowOf(adjust).clickMenuItem(R.id.add);
        idle();
        // The menu click opens a dialog; the entry at index 1 starts AddText for a result, taken
        // off the queue on the next line.
        AlertDialog add = Person.addDialog();
        shadowOf(add).clickOnItem(1);
        IntentForResult req = shadowOf(adjust).getNextStartedActivityForResult();
        AddText addText = Robolectric.buildActivity(AddText.class, req.intent).setup().get();
        choose.accept(addText);
        ((EditText) addText.findViewById(R.id.edit_addtext)).setText(text);
        shadowOf(addText).clickMenuItem(R.id.menu_go);
        // AddText finishes only once its result is ready, which can be after the Go click returns,
        // so the test polls.
        Wait.until(addText::isFinishing);
        // The result code is passed on as AddText set it, so failed runs reach Adjust through the
        // same path as successful ones.
        shadowOf(adjust).receiveResult(req.intent, shadowOf(addText).getResultCode(), shadowOf(addText).getResultIntent());
        idle();
    }

    /**
     * Counts pixels with alpha above 200 whose red, green and blue each differ from rgb by less
     * than 40; s of 0, 8 and 16 picks blue, green and red. Against 0xFFEE00, the pixel 0xFFF0E010
     * differs by 15, 14 and 16, so it counts.
     */
    static int pixelsNear(Bitmap bmp, int rgb) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y), d = 0;
                for (int s = 0; s <= 16; s += 8) d = Math.max(d, Math.abs(((c >> s) & 255) - ((rgb >> s) & 255)));
                if (c >>> 24 > 200 && d < 40) n++;
            }
        return n;
    }

    static Bitmap selectedLayer(Adjust adjust) {
        // Each added text must become the last layer and the selected one.
        assertEquals(adjust.images.size() - 1, adjust.selected);
        return ((BitmapDrawable) adjust.images.get(adjust.selected).getDrawable()).getBitmap();
    }

    @Test
    public void presetAndCustomTextsBecomeSelectedLayers() throws Exception {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        idle();
        int layers = adjust.images.size();
        addText(adjust, "Hello", a -> { // the "Comic" preset: yellow fill, 4 wide outline
            try {
                a.findViewById(R.id.option_preset).performClick();
                // The list is awaited for at least 3 rows and row 2 is chosen.
                pick(a, openList(a, OptionListPresets.class, 3), 2);
            } catch (Exception e) { throw new RuntimeException(e); }
            // The preset's outline width must show in the stroke spinner before Go.
            assertEquals("4", ((Spinner) a.findViewById(R.id.spinner_strokesize)).getSelectedItem());
        });
        assertEquals(layers + 1, adjust.images.size());
        // The rendered layer must contain more than 300 near-yellow pixels.
        assertTrue(pixelsNear(selectedLayer(adjust), 0xFFEE00) > 300);

        addText(adjust, "Hi you", a -> { // customised: blue from the colour picker
            a.findViewById(R.id.option_customize).performClick();
            a.findViewById(R.id.thumb_color).performClick();
            idle();
            Dialog picker = ShadowDialog.getLatestDialog();
            // The picker's first content child holds the touch view at index 0 and, at index 2,
            // the view whose click closes the picker with the chosen colour.
            ViewGroup box = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            View sv = box.getChildAt(0);
            touch(sv, sv.getWidth() - 2, sv.getHeight() * 2 / 3f); // hue strip at 240 degrees
            touch(sv, sv.getHeight(), 0); // full saturation and value
            box.getChildAt(2).performClick();
        });
        assertEquals(layers + 2, adjust.images.size());
        Bitmap custom = selectedLayer(adjust);
        // Blue pixels must appear and no yellow may remain, showing the custom colour replaced the
        // Comic fill.
        assertTrue(pixelsNear(custom, 0x0000FF) > 300);
        assertEquals(0, pixelsNear(custom, 0xFFEE00));

        addText(adjust, "Sea", a -> { // the "Ocean" preset after Comic's: no outline
            try {
                a.findViewById(R.id.option_preset).performClick();
                // This time at least 6 rows are awaited and row 5 is chosen.
                pick(a, openList(a, OptionListPresets.class, 6), 5);
            } catch (Exception e) { throw new RuntimeException(e); }
            assertFalse(((ToggleButton) a.findViewById(R.id.toggle_stroke)).isChecked());
        });
        assertEquals(0, OptionsBox.getInstance(adjust).stroke_width); // no stroke fields were posted
        // An AddText started with no intent must still show the outline off, so the last choice is
        // not reset.
        AddText next = Robolectric.buildActivity(AddText.class).setup().get();
        assertFalse(((ToggleButton) next.findViewById(R.id.toggle_stroke)).isChecked());
    }

    /**
     * Sends a down and an up at the same point and time with no move in between, which the picker
     * takes as a single tap.
     */
    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void refusedTextOrFailedPostOrDownloadTellsThePersonAndAddsNoLayer() throws Exception {
        // Built with no intent, as these refused texts never reach Adjust.
        AddText refusing = Robolectric.buildActivity(AddText.class).setup().get();
        // The empty text and one of 251 characters are both refused.
        for (String text : new String[] {"", "x".repeat(251)}) {
            ((EditText) refusing.findViewById(R.id.edit_addtext)).setText(text);
            shadowOf(refusing).clickMenuItem(R.id.menu_go);
        }
        // One toast per refused text; the last one names the limit and the actual length.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The text can have up to 250 characters. You have 251.", ShadowToast.getTextOfLatestToast());
        assertFalse(refusing.isFinishing());
        assertEquals(0, ShadowDialog.getShownDialogs().size()); // no "Making your text" progress: nothing posted

        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        idle();
        int layers = adjust.images.size();
        for (String marker : new String[] {"#fail-post", "#fail-download"}) { // the stand-in server fails these
            // Cleared so the toast checked below comes from this round only.
            ShadowToast.reset();
            addText(adjust, marker, a -> { });
            // Both failures end in the no_internet toast with the layer count unchanged.
            assertEquals(adjust.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
            assertEquals(layers, adjust.images.size());
        }
    }

    @Test
    @Config(qualifiers = "ja")
    public void fontAndBubbleListsPageLockRowsPastTheFreeOnesAndWarn() throws Exception {
        AddText addText = Robolectric.buildActivity(AddText.class).setup().get();
        addText.findViewById(R.id.option_customize).performClick();
        addText.findViewById(R.id.option_font).performClick();
        // Waits for at least 44 rows; the loop below pages on until nothing more comes.
        OptionList fonts = openList(addText, OptionListFonts.class, 44);
        ListView lv = (ListView) fonts.findViewById(R.id.ListView);
        for (int i = 0; i < 10; i++) { // past the last page nothing more comes
            lv.setSelection(lv.getCount() - 1);
            // The pause lets background page loads finish before their results are run on the
            // looper.
            Thread.sleep(50);
            idle();
        }
        List<String> ids = new ArrayList<>(), expected = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            ids.add(((OptionList.EfficientAdapter.ListedObject) lv.getAdapter().getItem(i)).id);
            // Rows 0 to 40 carry ids 1 to 41 and later rows carry their index plus 63, so row 41
            // has id 104 and ids 42 to 103 never appear.
            expected.add("" + (i < 41 ? i + 1 : i + 63));
        }
        assertEquals(expected, ids);

        // rows 0..36 are free, 37 on show the lock and open the full version's page
        assertEquals(View.INVISIBLE, lv.getAdapter().getView(36, null, lv).findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, lv.getAdapter().getView(37, null, lv).findViewById(R.id.lock).getVisibility());
        // Earlier starts are cleared so getNextStartedActivity below returns the market intent.
        shadowOf(fonts).clearNextStartedActivities();
        lv.performItemClick(null, 37, 37);
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fonts.getString(R.string.get_full_version_bgs_fonts2), shadowOf(locked).getMessage());
        // The positive button opens the market page for the full version.
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(fonts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.paintlefull", market.getDataString());
        // The font list stays open after the lock dialog.
        assertFalse(fonts.isFinishing());

        // fonts marked not supported in this locale ("ja") carry the warning, here and on AddText
        assertEquals(View.GONE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.warning).getVisibility());
        // Row 3 carries the locale warning while row 2 does not.
        assertEquals(View.VISIBLE, lv.getAdapter().getView(3, null, lv).findViewById(R.id.warning).getVisibility());
        // Picking the warned row must carry the warning over to both warning views on AddText.
        pick(addText, fonts, 3);
        assertEquals(View.VISIBLE, addText.findViewById(R.id.warning_font).getVisibility());
        assertEquals(View.VISIBLE, addText.findViewById(R.id.warning_font_preset).getVisibility());

        addText.findViewById(R.id.option_bubbles).performClick();
        pick(addText, openList(addText, OptionListBubbles.class, 9), 8); // "None" and the 8 served whole
        // Row 8 has id "8", since row 0 is the "None" entry.
        assertEquals("8", OptionsBox.getInstance(addText).bubble_id);
    }
}
