/*
 * Tests RichEditText, an editor whose selection is styled through attached toggle buttons and
 * whose content comes out as HTML from getTextHTML and as tag markup from parserText. An instance
 * initializer wires six toggles and a button bar into a fresh editor for each test. The style
 * helper selects a range and then taps a toggle. The tests cover applying and removing styles,
 * toggles that follow the selection, nesting of overlapping styles, a deletion beside a styled
 * character, and an inserted image.
 */
package com.obvotra.components.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {

    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    final RichEditText edit = new RichEditText(a);
    final ToggleButton bold = new ToggleButton(a), italic = new ToggleButton(a), under = new ToggleButton(a),
            underDouble = new ToggleButton(a), underError = new ToggleButton(a), strike = new ToggleButton(a);
    final LinearLayout bar = new LinearLayout(a);

    {
        edit.setBoldToggleButton(bold);
        edit.setItalicsToggleButton(italic);
        edit.setUnderlineToggleButton(under);
        edit.setUnderlineDoubleToggleButton(underDouble);
        edit.setUnderlineErrorToggleButton(underError);
        edit.setStrikethroughToggleButton(strike);
        edit.setButtonBar(bar);
    }

    /**
     * The selection has to be set before the click, because a toggle acts on whatever is selected
     * at that moment.
     */
    void style(int start, int end, ToggleButton button) {
        edit.setSelection(start, end);
        button.performClick();
    }

    @Test
    public void togglesStyleTheSelectionAndGiveHtmlAndMarkup() {
        edit.setStringText("Hello big world");
        style(0, 5, bold);
        // 10 to 15 covers "world" in "Hello big world"; 0 to 5 covers "Hello".
        style(10, 15, under);
        assertEquals("<b>Hello</b> big <u>world</u>", edit.parserText());
        assertTrue(edit.getTextHTML().contains("<b>Hello</b>"));

        // the toggles follow the selection, and the bar shows only for a selection
        edit.setSelection(1, 3);
        assertTrue(bold.isChecked());
        assertFalse(under.isChecked());
        assertEquals(View.VISIBLE, bar.getVisibility());
        edit.setSelection(7);
        assertEquals(View.GONE, bar.getVisibility());

        // the underline kinds exclude each other; a second tap takes a style off
        style(6, 9, strike);
        style(0, 5, bold);
        style(10, 15, underDouble);
        assertEquals("Hello <s>big</s> <span underline='double'>world</span>", edit.parserText());
        assertTrue(underDouble.isChecked());
        assertFalse(under.isChecked());
    }

    @Test
    public void overlappingStylesStayNested() {
        edit.setTextHTML("<i>one two</i>");
        // 4 to 7 is "two", so the bold must nest inside the italic instead of splitting it.
        style(4, 7, bold);
        assertEquals("<i>one <b>two</b></i>", edit.parserText());

        // an error underline still open where a bold ends is reopened as itself
        edit.setStringText("abcdef");
        style(0, 6, underError);
        style(2, 4, bold);
        // The error span closes with the bold at index 4 and opens again for "ef", so the output
        // stays properly nested.
        assertEquals("<span underline='error'>ab<b>cd</b></span><span underline='error'>ef</span>", edit.parserText());

        // deleting the character after an underlined one leaves that one underlined once
        edit.setStringText("abcd");
        style(1, 2, under);
        edit.setSelection(3);
        // With "b" underlined and the caret at 3, deleting "c" must not leave a duplicate
        // underline around "b".
        edit.getText().delete(2, 3);
        assertEquals("a<u>b</u>d", edit.parserText());
    }

    @Test
    public void anInsertedImageTakesTheStylesAroundIt() {
        View insert = new View(a);
        edit.setImageInsertButton(insert, "smile");
        edit.setStringText("ab");
        edit.setSelection(1);
        insert.performClick();
        edit.getText().insert(2, "c"); // typed right after the image
        style(0, 4, under);
        assertTrue(under.isChecked());
        assertEquals("<u>a\uFFFCcb</u>", edit.parserText());
    }
}
