package com.obvotra.components.richtext;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Editable;
import android.text.Html;
import android.text.ParcelableSpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.obvotra.components.utils.Utils;

/**
 * An extended EditText to ease rich text editing using styled spans.
 */
public class RichEditText extends EditText {

    public static final String TAG = "DroidWriter";

    // Style types handled by toggleStyle
    private static final int STYLE_BOLD = 0;
    private static final int STYLE_ITALIC = 1;
    private static final int STYLE_UNDERLINED = 2;
    private static final int STYLE_UNDERLINED_DOUBLE = 3;
    private static final int STYLE_UNDERLINED_ERROR = 4;
    private static final int STYLE_STRIKETHROUGH = 5;

    private CharSequence bold = "<b>";
    private CharSequence c_bold = "</b>";

    private CharSequence italics = "<i>";
    private CharSequence c_italics = "</i>";

    private CharSequence underlined= "<u>";
    private CharSequence c_underlined = "</u>";

    private CharSequence underdouble= "<span underline='double'>";
    private CharSequence c_underdouble = "</span>";

    private CharSequence undererror= "<span underline='error'>";
    // A String of its own: tags are matched by reference, and the literal would be the same
    // object as c_underdouble.
    private CharSequence c_undererror = new String("</span>");

    private CharSequence strike= "<s>";
    private CharSequence c_strike = "</s>";

    public int length_plus;

    private Html.ImageGetter imageGetter;

    /**
     * Generic constructor for a RichEditText, used when this View is created programmatically.
     * @param context The context for the calling Activity.
     */
    public RichEditText(Context context) {
        super(context);
        initialize();
    }

    /**
     * RichEditText constructor with attributes, as used by the layout inflater.
     * @param context The context for the calling Activity.
     * @param attrs Additional default attributes to be applied to this View.
     */
    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * RichEditText constructor with additional default attribute handling.
     * @param context The context for the calling Activity.
     * @param attrs Additional default attributes to be applied to this View.
     * @param defStyle Default definitions for styles and their properties.
     */

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Initialize our dummy ImageGetter and add a TextChangedListener to get bounds and styles.
     */
    private void initialize() {
        imageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                return null;
            }
        };

        addTextChangedListener(new DWTextWatcher());
    }

    /**
     * Toggle a particular style (bold, italics, underline) according to caller requests. If the style
     * is already in place, we need to remove it. If the style is not currently enabled, this method
     * will apply the appropriate style.
     * @param style The style to be toggled (one of the STYLE_ constants defined in this class).
     */
    private void toggleStyle(int style) {

        // Get starting and ending bounds
        int start = getSelectionStart();
        int end = getSelectionEnd();

        int tmp;

        // Swap around values so start <= end
        if (start > end) {
            tmp = end;
            end = start;
            start = tmp;
        }

        // Do our styling
        if (end > start) {
            Spannable styledText = getText();

            boolean found;
            switch (style) {

                case STYLE_BOLD:
                    found = false;
                    // Any bold span overlapping the selection is removed whole, including parts
                    // outside the selection. A new span is added only when none overlapped.
                    StyleSpan[] boldSpans = styledText.getSpans(start, end, StyleSpan.class);
                    for (int i = 0; i < boldSpans.length; i++) {
                        if (boldSpans[i].getStyle() == Typeface.BOLD) {
                            // Bold already exists, need to remove.
                            styledText.removeSpan(boldSpans[i]);
                            found = true;
                        }
                    }
                    if (!found) {
                        styledText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Changing spans does not move the selection, so the toggles are resynced here
                    // by hand.
                    onSelectionChanged(start, end);
                    break;

                case STYLE_ITALIC:
                    found = false;
                    StyleSpan[] italicSpans = styledText.getSpans(start, end, StyleSpan.class);
                    for (int i = 0; i < italicSpans.length; i++) {
                        if (italicSpans[i].getStyle() == Typeface.ITALIC) {
                            // Italic already exists, need to remove.
                            styledText.removeSpan(italicSpans[i]);
                            found = true;
                        }
                    }
                    if (!found) {
                        styledText.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(start, end);
                    break;

                case STYLE_UNDERLINED:
                    found = false;
                    // The three underline kinds exclude each other. Any of them in the range is
                    // removed, and only finding this same kind counts as toggling it off.
                    CharacterStyle[] underlineSpans = getText().getSpans(start, end, CharacterStyle.class);
                    for (int i = 0; i < underlineSpans.length; i++) {
                        if (!(underlineSpans[i] instanceof ParcelableSpan)) continue; // an inserted image
                        if(((ParcelableSpan) underlineSpans[i]).getSpanTypeId()==MyUnderlineSpan.MY_UNDERLINE_SPAN){
                            styledText.removeSpan(underlineSpans[i]);
                            found = true;
                        } else if(((ParcelableSpan) underlineSpans[i]).getSpanTypeId()==UnderDoubleSpan.UNDERDOUBLE_SPAN){
                            styledText.removeSpan(underlineSpans[i]);
                        } else if(((ParcelableSpan) underlineSpans[i]).getSpanTypeId()==UnderErrorSpan.UNDERERROR_SPAN){
                            styledText.removeSpan(underlineSpans[i]);
                        }
                    }
                    if (!found) {
                        styledText.setSpan(new MyUnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(start, end);
                    break;

                case STYLE_UNDERLINED_DOUBLE:
                    found = false;
                    CharacterStyle[] udsSpans = getText().getSpans(start, end, CharacterStyle.class);
                    for (int i = 0; i < udsSpans.length; i++) {
                        if (!(udsSpans[i] instanceof ParcelableSpan)) continue; // an inserted image
                        if(((ParcelableSpan) udsSpans[i]).getSpanTypeId()==MyUnderlineSpan.MY_UNDERLINE_SPAN){
                            styledText.removeSpan(udsSpans[i]);
                        } else if(((ParcelableSpan) udsSpans[i]).getSpanTypeId()==UnderDoubleSpan.UNDERDOUBLE_SPAN){
                            styledText.removeSpan(udsSpans[i]);
                            found = true;
                        } else if(((ParcelableSpan) udsSpans[i]).getSpanTypeId()==UnderErrorSpan.UNDERERROR_SPAN){
                            styledText.removeSpan(udsSpans[i]);
                        }
                    }
                    if (!found) {
                        styledText.setSpan(new UnderDoubleSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(start, end);
                    break;

                case STYLE_UNDERLINED_ERROR:
                    found = false;
                    CharacterStyle[] uesSpans = getText().getSpans(start, end, CharacterStyle.class);
                    for (int i = 0; i < uesSpans.length; i++) {
                        if (!(uesSpans[i] instanceof ParcelableSpan)) continue; // an inserted image
                        if(((ParcelableSpan) uesSpans[i]).getSpanTypeId()==MyUnderlineSpan.MY_UNDERLINE_SPAN){
                            styledText.removeSpan(uesSpans[i]);
                        } else if(((ParcelableSpan) uesSpans[i]).getSpanTypeId()==UnderDoubleSpan.UNDERDOUBLE_SPAN){
                            styledText.removeSpan(uesSpans[i]);
                        } else if(((ParcelableSpan) uesSpans[i]).getSpanTypeId()==UnderErrorSpan.UNDERERROR_SPAN){
                            styledText.removeSpan(uesSpans[i]);
                            found = true;
                        }
                    }
                    if (!found) {
                        styledText.setSpan(new UnderErrorSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(start, end);
                    break;

                case STYLE_STRIKETHROUGH:
                    found = false;
                    // Every strikethrough span is removed, because there is only one kind of
                    // strikethrough.
                    StrikethroughSpan[] strikethroughSpan = styledText.getSpans(start, end, StrikethroughSpan.class);
                    for (int i = 0; i < strikethroughSpan.length; i++) {
                        styledText.removeSpan(strikethroughSpan[i]);
                        found = true;
                    }
                    if (!found) {
                        styledText.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(start, end);
                    break;
            }
        }
    }

    /**
     * Override onSelectionChanged in order to facilitate the proper styling of ToggleButtons when
     * the selection changes.
     * @param selStart The starting bound for the new selection.
     * @param selEnd The ending bound for the new selection.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        boolean bold, italic, underlined, underdouble, undererror, strike;
        bold = italic = underlined = underdouble = undererror = strike = false;
        // The button bar is shown only while a non-empty range is selected.
        if (selStart != selEnd) {
            if (buttonBar != null) {
                buttonBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonBar != null) {
                buttonBar.setVisibility(View.GONE);
            }
        }
        // Only grab spans for a real selection or for a caret at the very start
        if (selStart <= 0 || selStart != selEnd) {
            CharacterStyle[] characterStyles = getText().getSpans(selStart, selEnd, CharacterStyle.class);
            for (int i = 0; i < characterStyles.length; i++) {
                if (!(characterStyles[i] instanceof ParcelableSpan)) continue; // an inserted image
                if (characterStyles[i] instanceof StyleSpan) {
                    if (((StyleSpan) characterStyles[i]).getStyle() == Typeface.BOLD) {
                        bold = true;
                    } else if (((StyleSpan) characterStyles[i]).getStyle() == Typeface.ITALIC) {
                        italic = true;
                    }
                } else if (((ParcelableSpan) characterStyles[i]).getSpanTypeId() == MyUnderlineSpan.MY_UNDERLINE_SPAN) {
                    underlined = true;
                } else if (((ParcelableSpan) characterStyles[i]).getSpanTypeId() == UnderDoubleSpan.UNDERDOUBLE_SPAN) {
                    underdouble = true;
                } else if (((ParcelableSpan) characterStyles[i]).getSpanTypeId() == UnderErrorSpan.UNDERERROR_SPAN) {
                    undererror = true;
                }  else if (characterStyles[i] instanceof StrikethroughSpan) {
                    strike = true;
                }

            }
        }

        // Both the toggles and the bar may still be null, so every use is guarded.
        if (boldToggle != null) {
            if (bold) {
                boldToggle.setChecked(true);
            } else {
                boldToggle.setChecked(false);
            }
        }

        if (italicsToggle != null) {
            if (italic) {
                italicsToggle.setChecked(true);
            } else {
                italicsToggle.setChecked(false);
            }
        }

        if (underlineToggle != null) {
            if (underlined) {
                underlineToggle.setChecked(true);
            } else {
                underlineToggle.setChecked(false);
            }
        }

        if (underDoubleToggle!= null) {
            if (underdouble) {
                underDoubleToggle.setChecked(true);
            } else {
                underDoubleToggle.setChecked(false);
            }
        }

        if (underErrorToggle!= null) {
            if (undererror) {
                underErrorToggle.setChecked(true);
            } else {
                underErrorToggle.setChecked(false);
            }
        }
        
        if (strikeToggle != null) {
            if (strike) {
                strikeToggle.setChecked(true);
            } else {
                strikeToggle.setChecked(false);
            }
        }
    }

    View buttonBar = null;
    public void setButtonBar (LinearLayout bar) {
        buttonBar  = bar;
    }

    /**
     * Spanned version of getText().
     * @return A CharSequence showing our current text.
     */
    public Spanned getSpannedText() {
        return this.getText();
    }

    /**
     * Change our text and make sure to treat the TextView as a spanned object.
     * @param text A Spanned containing our EditText's original content.
     */
    public void setSpannedText(Spanned text) {
        this.setText(text);
    }

    /**
     * String version of getText(). If you wish to retrieve the formatting, use getSpannedText()
     * instead. Note that getSpannedText() will return an object that is an instance of Spanned and
     * can be converted to a String with toString(), however this will strip all formatting.
     * @return A String of the EditText's current content minus any formatting.
     */
    public String getStringText() {
        return this.getText().toString();
    }

    /**
     * Set the text for the EditText as plain, non-formatted text.
     * @param text The content to be applied to the EditText. The existing will be overwritten and
     *             non-formatted text will be rendered.
     */
    public void setStringText(String text) {
        this.setText(text);
    }

    /**
     * Returns a String containing the HTML representation of the Spanned object displayed in the
     * underlying TextView.
     * @return A String containing the HTML representation of the Spanned that composed this view.
     */
    public String getTextHTML() {
        return Html.toHtml(getText());
    }

    /**
     * Used when loading existing content into the TextView. Values are decoded from HTML to determine
     * which styles are applied where.
     * @param html The HTML representation of the content to be shown in the EditText.
     */
    public void setTextHTML (String html) {
        // The current imageGetter is used, so one set with setImageGetter takes effect on the next
        // load. The default getter returns no drawable.
        Spanned spannedText = Html.fromHtml(html, imageGetter, null);
        this.setText(spannedText);
    }

    /**
     * Replace the current ImageGetter, which by default is a dummy that returns no drawable.
     * @param iGetter An Html.ImageGetter that will handle our backend image fetching.
     */
    public void setImageGetter (Html.ImageGetter iGetter) {
        imageGetter = iGetter;
    }

    /**
     * Connect an existing ToggleButton with our EditText. When the button is tapped, a style will be
     * toggled. If the button loses sync with the formatting available at the current selection endpoints
     * it will be updated via a call to onSelectionChanged(int, int).
     * @param bButton The button to be set as our "Bold" button. Tapping this button will toggle bold
     *                styling on the EditText's selected region.
     */
    private ToggleButton boldToggle = null;
    public void setBoldToggleButton (ToggleButton bButton ) {
        boldToggle = bButton;
        // The button must be non-null, because the listener is attached right away.
        boldToggle.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                toggleStyle(STYLE_BOLD);
            }
        });
    }

    /**
     * Connect an existing ToggleButton with our EditText. When the button is tapped, a style will be
     * toggled. If the button loses sync with the formatting available at the current selection endpoints
     * it will be updated via a call to onSelectionChanged(int, int).
     * @param iButton The button to be set as our "Italics" button. Tapping this button will toggle
     *                italic styling on the EditText's selected region.
     */
    private ToggleButton italicsToggle = null;
    public void setItalicsToggleButton (ToggleButton iButton) {
        italicsToggle = iButton;
        italicsToggle.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                toggleStyle(STYLE_ITALIC);
            }
        });
    }

    /**
     * Connect an existing ToggleButton with our EditText. When the button is tapped, a style will be
     * toggled. If the button loses sync with the formatting available at the current selection endpoints
     * it will be updated via a call to onSelectionChanged(int, int).
     * @param uButton The button to be set as our "Underline" button. Tapping this button will toggle
     *                underline styling on the EditText's selected region.
     */
    private ToggleButton underlineToggle = null;
    public void setUnderlineToggleButton (ToggleButton uButton) {
        underlineToggle = uButton;
        underlineToggle.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                toggleStyle(STYLE_UNDERLINED);
            }
        });
    }

    private ToggleButton underDoubleToggle= null;
    public void setUnderlineDoubleToggleButton (ToggleButton uButton) {
        underDoubleToggle= uButton;
        underDoubleToggle.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                toggleStyle(STYLE_UNDERLINED_DOUBLE);
            }
        });
    }

    private ToggleButton underErrorToggle= null;
    public void setUnderlineErrorToggleButton (ToggleButton uButton) {
    	underErrorToggle= uButton;
    	underErrorToggle.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                toggleStyle(STYLE_UNDERLINED_ERROR);
            }
        });
    }
    
    private ToggleButton strikeToggle = null;
    public void setStrikethroughToggleButton (ToggleButton sButton) {
    	strikeToggle = sButton;
    	strikeToggle.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                toggleStyle(STYLE_STRIKETHROUGH);
            }
        });
    }
    /**
     * Attaches an image to the existing EditText content. This is meant as a convenience method to
     * save the Activity some unneeded code.
     * @param insertButton The button to be tapped for performing an insertion.
     * @param imageResource The identifier to be inserted into the EditText so we know which image
     *                      to render.
     */
    public void setImageInsertButton (View insertButton, String imageResource) {

        insertButton.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                // The image goes in at the selection start, which is the caret when nothing is
                // selected.
                int position = Selection.getSelectionStart(getText());
                // imageGetter is read at click time, not when the button is set up.
                Spanned text = Html.fromHtml("<img src=\"" + imageResource + "\">", imageGetter, null);
                getText().insert(position, text);
            }
        });
    }

    /**
     * Simple method to clear out the contents of the EditText. This is meant as a convenience
     * function.
     * @param clearButton The button to be tapped to perform the clear.
     */
    public void setClearButton(View clearButton) {
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setText("");
            }
        });
    }


    /** A closing tag tracked by parserText, flagged once its style has ended. */
    public class Tag {
    	CharSequence str = "";
    	boolean close = false;
    	public Tag(CharSequence string) {
    		this.str = string;
    	}
    }

    /**
     * Simple text watcher to watch for user input and adjust styles accordingly.
     */
    private class DWTextWatcher implements TextWatcher {
        /**
         * These flags are set in beforeTextChanged and read in afterTextChanged for the same edit.
         * They say which custom underline the character just before the edit carried.
         */
        boolean underline = false;
        boolean underdouble = false;
        boolean undererror = false;

        public void afterTextChanged(Editable s) {

            // Get current text insertion point
            int offset = Selection.getSelectionStart(s);

            // Only work when there is a character before the insertion point
            if (offset > 0) {
                String lastChar = (s.subSequence(offset - 1, offset)).toString();

                // Ensure that we don't apply styles to a space character.
                if (lastChar.equals(" ")) {
                    Utils.log_d("AMAZON", "space");
                } else {
                    // The spans are set with SPAN_EXCLUSIVE_EXCLUSIVE, so they do not grow when
                    // typing at their edges. Here the new character gets its own one-character
                    // span of the same underline kind instead.
                    // A character that already has the kind, as the one before a deletion does,
                    // gets no second one.
                    if (underline) {
                        Utils.log_d("AMAZON", "underline");
                        if (s.getSpans(offset - 1, offset, MyUnderlineSpan.class).length == 0)
                            s.setSpan(new MyUnderlineSpan(), offset - 1, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (underdouble) {
                        Utils.log_d("AMAZON", "underdouble");
                        if (s.getSpans(offset - 1, offset, UnderDoubleSpan.class).length == 0)
                            s.setSpan(new UnderDoubleSpan(), offset - 1, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (undererror) {
                        Utils.log_d("AMAZON", "undererror");
                        if (s.getSpans(offset - 1, offset, UnderErrorSpan.class).length == 0)
                            s.setSpan(new UnderErrorSpan(), offset - 1, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                    	Utils.log_d("AMAZON", "else");
                    	// Only framework UnderlineSpan instances are removed. The custom underline
                    	// spans extend CharacterStyle rather than UnderlineSpan, so they are
                    	// untouched.
                    	CharacterStyle[] ds = s.getSpans(offset - 1, offset, CharacterStyle.class);
                        for (int i = 0; i < ds.length; i++) {
                            if (ds[i] instanceof UnderlineSpan) {
                                s.removeSpan(ds[i]);
                            }
                        }
                    }
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // All flags are cleared first so a style seen on a previous edit cannot carry into
            // this one.
            underline = false;
            underdouble = false;
            undererror = false;
            // Text is being removed: check the styles just before the remaining end
            if (count > after) {
            	 CharacterStyle[] ds = ((Spanned) s).getSpans(start+after-1, start+after, CharacterStyle.class);
                  for (int i = 0; i < ds.length; i++) {
                      if (!(ds[i] instanceof ParcelableSpan)) continue; // an inserted image
                      if(((ParcelableSpan) ds[i]).getSpanTypeId()==MyUnderlineSpan.MY_UNDERLINE_SPAN){
                          underline = true;
                      } else if(((ParcelableSpan) ds[i]).getSpanTypeId()==UnderDoubleSpan.UNDERDOUBLE_SPAN){
                          underdouble = true;
                      } else if(((ParcelableSpan) ds[i]).getSpanTypeId()==UnderErrorSpan.UNDERERROR_SPAN){
                          undererror = true;
                      }
                  }
            } else 	if (start != 0 || count != 0) {
            	CharacterStyle[] ds = ((Spanned) s).getSpans(start+count-1, start+count, CharacterStyle.class);
                for (int i = 0; i < ds.length; i++) {
                    if (!(ds[i] instanceof ParcelableSpan)) continue; // an inserted image
                    if(((ParcelableSpan) ds[i]).getSpanTypeId()==MyUnderlineSpan.MY_UNDERLINE_SPAN){
                        underline = true;
                    } else if(((ParcelableSpan) ds[i]).getSpanTypeId()==UnderDoubleSpan.UNDERDOUBLE_SPAN){
                        underdouble = true;
                    } else if(((ParcelableSpan) ds[i]).getSpanTypeId()==UnderErrorSpan.UNDERERROR_SPAN){
                        undererror = true;
                    }
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Own version of the UnderlineSpan, tagged with a custom span type id so that it can be told
     * apart from other spans.
     */
    private class MyUnderlineSpan extends CharacterStyle implements UpdateAppearance, ParcelableSpan  {

        /**
         * Spans are told apart everywhere in this class by this id. The double and error spans
         * below draw the same single underline, so the id is their only difference.
         */
        public static final int MY_UNDERLINE_SPAN = 1000;

        public MyUnderlineSpan() {

        }

        public MyUnderlineSpan(Parcel src) {

        }

        public int getSpanTypeId() {
            return MY_UNDERLINE_SPAN;
        }

        public int getSpanTypeIdInternal() { return getSpanTypeId(); }

        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }
    
    /**
     * Drawn as a plain underline, like MyUnderlineSpan. parserText writes it out as the
     * double-underline span tag.
     */
    private class UnderDoubleSpan extends CharacterStyle implements UpdateAppearance, ParcelableSpan  {

        public static final int UNDERDOUBLE_SPAN = 1001;

        public UnderDoubleSpan() {

        }

        public UnderDoubleSpan(Parcel src) {

        }

        public int getSpanTypeId() {
            return UNDERDOUBLE_SPAN;
        }

        public int getSpanTypeIdInternal() { return getSpanTypeId(); }

        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }
    
    /**
     * Drawn as a plain underline, like MyUnderlineSpan. parserText writes it out as the
     * error-underline span tag.
     */
    private class UnderErrorSpan extends CharacterStyle implements UpdateAppearance, ParcelableSpan  {

        public static final int UNDERERROR_SPAN = 1002;

        public UnderErrorSpan() {

        }

        public UnderErrorSpan(Parcel src) {

        }

        public int getSpanTypeId() {
            return UNDERERROR_SPAN;
        }

        public int getSpanTypeIdInternal() { return getSpanTypeId(); }

        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }


    /**
     * Converts the styled text into a string with markup tags for each style, closing and
     * reopening open tags where a style ends so that they stay properly nested.
     * @return The text with the style tags inserted.
     */
    public String parserText()
    {
        Spannable spannable = getText();
    	boolean old_bold =false;
        boolean old_italics = false;
        boolean old_underlined = false;
        boolean old_underdouble = false;
        boolean old_undererror = false;
        boolean old_strike = false;
        
        int index_bold = -1;
        int index_italics = -1;
        int index_underlined = -1;
        int index_underdouble = -1;
        int index_undererror = -1;
        int index_strike = -1;
        
        // list holds the closing tags of the styles open at the current point, in the order they
        // were opened, and index is how many are in use. Each array has room for four tags at
        // once. A Tag's position in list is what index_bold and the other index_ fields point to.
        Tag list[] = new Tag[4];
        int index = 0;
        Tag list_aux[] = new Tag[4];
        int index_aux = 0;
    	// Spans are always read from spannable, and tags are only ever inserted into
    	// new_spannable. So source character i sits at length_plus + i in the output.
    	SpannableStringBuilder new_spannable = new SpannableStringBuilder(spannable);
    	
    	// length_plus counts the tag characters inserted so far and stays readable after the call.
    	// For "ab" with bold on 'b': at i = 1, "<b>" goes in at 0 + 1 and length_plus becomes 3.
    	// The final close then goes in at 2 + 3 = 5, giving "a<b>b</b>".
    	length_plus = 0;

        for(int i=0;i<spannable.length();i++)
        {
            boolean bold, italic, underlined, underdouble, undererror, strike,close;
            close = bold = italic = underlined = underdouble = undererror = strike = false;
            
            // A range of i to i + 1 returns only the spans that cover character i itself.
            CharacterStyle[] characterStyles = spannable.getSpans(i, i+1, CharacterStyle.class);
            for (int j = 0; j < characterStyles.length; j++) {
                if (!(characterStyles[j] instanceof ParcelableSpan)) continue; // an inserted image
                if (characterStyles[j] instanceof StyleSpan) {
                   if (((StyleSpan) characterStyles[j]).getStyle() == Typeface.BOLD) {
                        bold = true;
                        //insercion tag bold
                        if(!old_bold)
                        {
                        	new_spannable.insert(length_plus+i, this.bold);
                        	length_plus = length_plus + (this.bold.length());
                        	//modificar la lista
                        	list[index] = new Tag(c_bold);
                        	index_bold = index;
                        	index++;
                        }
                    } else if (((StyleSpan) characterStyles[j]).getStyle() == Typeface.ITALIC) {
                        italic = true;
                        if(!old_italics)
                        {
                        	new_spannable.insert(length_plus+i, this.italics);
                        	length_plus = length_plus + (this.italics.length());
                        	//modificar la lista
                        	list[index] = new Tag(c_italics);
                        	index_italics = index;
                        	index++;
                        }
                    }
                } else if (((ParcelableSpan)characterStyles[j]).getSpanTypeId() == MyUnderlineSpan.MY_UNDERLINE_SPAN) {
                    underlined = true;
                    //insercion tag
                    if(!old_underlined)
                    {
                    	new_spannable.insert(length_plus+i, this.underlined);
                    	length_plus = length_plus + (this.underlined.length());
                    	//modificar la lista
                    	list[index] = new Tag(c_underlined);
                    	index_underlined = index;
                    	index++;
                    }
                } else if (((ParcelableSpan)characterStyles[j]).getSpanTypeId() == UnderDoubleSpan.UNDERDOUBLE_SPAN) {
                    underdouble = true;
                    if(!old_underdouble)
                    {
                    	new_spannable.insert(length_plus+i, this.underdouble);
                    	length_plus = length_plus + (this.underdouble.length());
                    	list[index] = new Tag(c_underdouble);
                    	index_underdouble = index;
                    	index++;
                    }
                } else if (((ParcelableSpan)characterStyles[j]).getSpanTypeId() == UnderErrorSpan.UNDERERROR_SPAN) {
                    undererror = true;
                    if(!old_undererror)
                    {
                    	new_spannable.insert(length_plus+i, this.undererror);
                    	length_plus = length_plus + (this.undererror.length());
                    	list[index] = new Tag(c_undererror);
                    	index_undererror = index;
                    	index++;
                    }
                } else if (characterStyles[j] instanceof StrikethroughSpan) {
                    strike = true;
                    if(!old_strike)
                    {
                    	new_spannable.insert(length_plus+i, this.strike);
                    	length_plus = length_plus + (this.strike.length());
                    	list[index] = new Tag(c_strike);
                    	index_strike = index;
                    	index++;
                    }
                }
                
            }
            // Styles are checked for ending only after any opening tags for character i are
            // inserted. A style that covered i - 1 but not i has its entry flagged, and its index
            // field is reset to -1.
            if(old_bold && !bold) {
            	close = true;
            	list[index_bold].close = true;
            	index_bold = -1;
            }
            if(old_italics && !italic) {
            	close = true;
            	list[index_italics].close = true;
            	index_italics =-1;
            }
            if(old_underlined && !underlined) {
            	close = true;
            	list[index_underlined].close = true;
            	index_underlined = -1;
            }
            if(old_underdouble && !underdouble) {
            	close = true;
            	list[index_underdouble].close = true;
            	index_underdouble = -1;
            }
            if(old_undererror && !undererror) {
            	close = true;
            	list[index_undererror].close= true;
            	index_undererror = -1;
            }
            if(old_strike && !strike) {
            	close = true;
            	list[index_strike].close= true;
            	index_strike = -1;
            }
            if(close)
            {
            	// When any style ends, every open tag is closed, innermost first, so the output
            	// stays properly nested. With bold opened before italic and bold ending, this
            	// writes "</i></b>" and then reopens "<i>" below. Tags opened at this same
            	// character are also closed and reopened here.
            	for(int k=index-1; k > -1; k--) {
            		new_spannable.insert(length_plus+i, list[k].str);
            		length_plus = length_plus + list[k].str.length();
            	}
            	
            	// Only the styles still running are reopened, in their original order. They are
            	// compacted into list_aux, and each one's index field is updated to its new slot.
            	for(int k=0;k<(index);k++)
            	{
            		if(!list[k].close) {
            			new_spannable.insert(length_plus+i, matchingTag(list[k].str));
            			length_plus = length_plus + matchingTag(list[k].str).length();
            			list_aux[index_aux] = list[k];
            			// Tags are matched by reference against the closing-tag fields, not by
            			// content.
            			if(list[k].str == c_bold)
                        {
                        	index_bold = index_aux;
                        } 
            			else if(list[k].str == c_italics)
                        {
                        	index_italics = index_aux;
                        } 
            			else if(list[k].str == c_underlined)
                        {
                        	index_underlined = index_aux;
                        } 
            			else if(list[k].str == c_underdouble)
                        {
                        	index_underdouble = index_aux;
                        }
            			else if(list[k].str == c_undererror)
                        {
                        	index_undererror = index_aux;
                        }
            			else if(list[k].str == c_strike)
                        {
                        	index_strike = index_aux;
                        }
                        index_aux++;
            			
            		}	
            	}
            	// list takes its own copy of the rebuilt order. list_aux starts empty for the next
            	// closing point.
            	list = list_aux.clone();
            	list_aux = new Tag[4];
            	index = index_aux;
            	index_aux = 0;
            }
            // Remembering this character's styles is what makes the next iteration detect where a
            // style starts or ends.
            old_bold = bold;
            old_italics = italic;
            old_underlined = underlined;
            old_underdouble = underdouble;
            old_undererror = undererror;
            old_strike = strike;
        }
        
        //cerrar
        for(int k=index-1; k > -1; k--) {
    		// spannable.length() + length_plus is the current length of new_spannable, so each tag
    		// is appended at the end.
    		new_spannable.insert(spannable.length() + length_plus, list[k].str);
    		length_plus = length_plus + list[k].str.length();
    	}

        return new_spannable.toString();
    }
    
    private CharSequence matchingTag(CharSequence tag) {
      // This maps an opening tag to its closing tag and back, comparing by reference against the
      // tag fields. A sequence that is none of those references is returned unchanged.
      if(tag == bold)
    	  tag = c_bold;
      else if(tag == c_bold)
    	  tag = bold;
      else if(tag == italics)
    	  tag = c_italics;
      else if(tag == c_italics)
    	  tag = italics;
      else if(tag == underlined)
    	  tag = c_underlined;
      else if(tag == c_underlined)
    	  tag = underlined;
      else if(tag == underdouble)
    	  tag = c_underdouble;
      else if(tag == c_underdouble)
    	  tag = underdouble;
      else if(tag == undererror)
    	  tag = c_undererror;
      else if(tag == c_undererror)
    	  tag = undererror;
      else if(tag == strike)
    	  tag = c_strike;
      else if(tag == c_strike)
    	  tag = strike;
    	
    	return tag;
    }
}
