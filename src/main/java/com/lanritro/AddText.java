/*
 * Lets the user style a text (font, alignment, fill, shadow, stroke, gloss, speech bubble or a
 * preset) and turns it into an image rendered by a server. Each control reads its starting state
 * from optionsBox and writes every change back to it. The preset, font, texture and bubble lists
 * are started for a result, and onActivityResult stores the pick and refreshes the thumbnails;
 * restart() rebuilds every control after a preset is applied. The go menu item checks the text,
 * then post_text runs post on a worker thread with the pairs built by addParamsOptions, and post
 * derives the image address from the response's Content-Type header. AsyncDownloadImage saves that
 * image in the cache directory, and returnRes ends the activity with its path, or with an error
 * flag when any step failed.
 */
package com.lanritro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

import com.obvotra.components.dialogs.ColorPickerDialog3;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.ServerDialog;
import com.obvotra.components.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/***
 * AddText is the activity that displays the text options allowing the user to build a superbanner
 */
public class AddText extends ActionBarActivity {

    /***
     * This value is used on the intent to list the presets
     */
	protected static final int PRESET_REQUEST = 0;

    /***
     * This value is used on the intent to list the fonts
     */
    final int FONT_REQUEST = 3;

    /***
     * This value is used on the intent to list the textures
     */
    final int TEXTURE_REQUEST = 4;

    /***
     * This value is used on the intent to list the speach bubbles
     */
    protected static final int BUBBLE_REQUEST = 5;

    public Button btnFont, btnText, btnColor;

	int chosenColor = 0;
    /***
     * This value defines the alignment of the text
     */
	public String chosenAlign = "North";

    /***
     * Constant for the empty value
     */
    private String NONE = "";

    /**
     * Holds every chosen option. The spinners, toggles and color pickers write into it, and
     * addParamsOptions reads from it when the request is built.
     */
    private OptionsBox optionsBox;

    /**
     * Assigned in setOptionBubble and then again in setOptionPreset, so after setup it refers to
     * the preset row.
     */
    private View btnPreset;
    /**
     * A width of 480 or less makes every spinner use the compact R.layout.spinner item, and makes
     * setTextSize shrink the labels.
     */
    private int displayWidth;
    private View edittext;

    /***
     * Downloaded text image returned to the caller
     */
    File file;

    /***
     * Limit of characters allowed for your text
     */
    private static final int MAX_CHARS = 250;

    private ServerDialog serverDialog = null;

    /***
     * Create the text activity and prepare all the options
     *
     * @param savedInstanceState existing instance information
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run before setContentView, and setContentView must run before the
		// findViewById calls in the setup methods, because those lookups return null without an
		// inflated layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picktext);
        Utils.setTitleSupport(this, getString(R.string.add_text), 0);
        // Fetched before any setup call, since each one reads its starting state from this object.
        optionsBox = OptionsBox.getInstance(this);
        Display d = getWindowManager().getDefaultDisplay();
        // Set before the spinner setups, which choose their item layout from this width.
        displayWidth = Utils.getWidthOverrided(d);
        // Each setOption call binds one control to optionsBox and, where there is a spinner,
        // selects the entry that matches the stored value.
        setOptionBubble();
        setOptionPreset();
        setOptionAlignment();
		setOptionFont();
		setOptionCustomize();
        setOptionShowPresets();
        setOptionFont();
		setOptionsFill();
		setOptionsShadow();
		setOptionsStroke();
		setOptionGlossy();
        loadBubbleOption();
        // advanced chooses the mode. False shows only the preset picker and loads its thumbnail;
        // true shows the detailed controls and loads the font thumbnail.
        if (!optionsBox.advanced) {
            setCustomizationOptionsVisible(false);
            setPresetsVisible(true);
            loadPresetOption();
        } else {
		    setCustomizationOptionsVisible(true);
            setPresetsVisible(false);
            loadFontOption();
		}
        // Runs last, so the labels are resized after every control is set up.
        setTextSize();
	}

    /***
     * Setup the speech bubble option
     */
    private void setOptionBubble() {
        btnPreset = findViewById(R.id.option_bubbles);
        btnPreset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), OptionListBubbles.class);
                // The pick comes back under BUBBLE_REQUEST, where onActivityResult stores
                // selected_id as bubble_id and calls loadBubbleOption again.
                startActivityForResult(myIntent, BUBBLE_REQUEST);
            }
        });
    }

    /***
     * Load the selected speech bubble into the button
     */
    private void loadBubbleOption() {
        ImageView bubble_thumb = (ImageView)findViewById(R.id.thumb_bubbles);
        Utils.log_i("bubbleresult", " bubble: " + optionsBox.bubble_id);
        BitmapHelper bh = BitmapHelper.getInstance();
        String previewurl = "";
        // An empty bubble_id means no bubble. The bundled no_thumb image is shown and previewurl
        // stays empty.
        if(optionsBox.bubble_id.equals(NONE)) {
            Bitmap bubblethumb = bh.decodeResource(getResources(), R.drawable.no_thumb);
            bubble_thumb.setImageBitmap(bubblethumb);
        } else
            previewurl = "http://cdn.photoapp.example/cdn/images/bubbles_previews/" + optionsBox.bubble_id + ".jpg";
        Bitmap bubblebmp = bh.getBitmap(previewurl);
        // A valid bitmap returned by the helper is shown directly.
        if (BitmapUtils.isBitmapValid(bubblebmp)) {
            bubble_thumb.setImageBitmap(bubblebmp);
        } else if (!optionsBox.bubble_id.equals(NONE)){
            BitmapObserver observer = new BitmapObserver(bubble_thumb, previewurl, new Handler());
            bh.registerBitmapObserver(this, observer);
        }
    }

    /***
     * Load the selected color as the button color
     *
     * @param color_thumb button
     * @param newcolor selected color
     */
	private void loadColorOption (ImageView color_thumb, int newcolor) {
		// The ColorDrawable fills the thumbnail with the ARGB int, so the button shows the same
		// value that addParamsOptions later sends as hex.
		color_thumb.setImageDrawable(new ColorDrawable(newcolor));
	}

    /***
     * Load all the saved color options to be the color of the options button
     */
	private void loadColorOptions() {
		// Color
		loadColorOption((ImageView)findViewById(R.id.thumb_color), optionsBox.color);

		// Color2
		loadColorOption((ImageView)findViewById(R.id.thumb_color2), optionsBox.color2);

		// Shadow color
		loadColorOption((ImageView)findViewById(R.id.thumb_shadowcolor), optionsBox.shadow_color);

		// Stroke color
		loadColorOption((ImageView)findViewById(R.id.thumb_strokecolor), optionsBox.stroke_color);
	}

    /***
     * Setup alignment option
     */
	private void setOptionAlignment () {
		// Alignment
		final Spinner alignSpinner = (Spinner)findViewById(R.id.spinner_alignment);
		// Each stored key sits at the same index as its localized label, so a spinner position
		// maps straight to the value kept in optionsBox.
		final String[] alignOptions = {"left", "center", "right"};
		String[] alignOptionsStrings = {getString(R.string.left), getString(R.string.center), getString(R.string.right)};
		// Widths of 480 or less use the compact item layout; wider screens use the platform's
		// simple_list_item_1.
		if (displayWidth <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, alignOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alignSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, alignOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alignSpinner.setAdapter(adapter);
		}

        // Only center and right move the selection. Any other stored value leaves the spinner at
        // position 0, left.
        if(optionsBox.alignment.equals(alignOptions[1]))
            alignSpinner.setSelection(1);
        else if(optionsBox.alignment.equals(alignOptions[2]))
            alignSpinner.setSelection(2);

		alignSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// pos indexes alignOptions, so position 2 stores "right" whatever language the
				// label is in.
				optionsBox.alignment = alignOptions[pos];

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

    /***
     * Setup all the options for the fill of the text
     */
	private void setOptionsFill() {
		// The fill spinner is set up first, so the color and texture rows are shown or hidden
		// before their click handlers and thumbnails are set.
		setOptionFillSpinner();
		setOptionColor();
		setOptionColor2();
        setOptionTexture();
	}

    /***
     * Setup the fill options spinner
     */
	private void setOptionFillSpinner() {
		// Fill type spinner
		Spinner fillSpinner = (Spinner)findViewById(R.id.spinner_filltype);
		// Position 0 maps to fill, 1 to gradient and 2 to texture, the same index mapping the
		// alignment spinner uses.
		final String[] fillOptions = {"fill", "gradient", "texture"};
		String[] fillOptionsStrings = {getString(R.string.fill), getString(R.string.gradient), getString(R.string.texture)};
		if (displayWidth <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, fillOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fillSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fillOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fillSpinner.setAdapter(adapter);
		}

		// setSelection is called with animate false. A stored "fill" or an unknown type leaves
		// position 0.
		if (optionsBox.fill_type.equals("gradient"))
			fillSpinner.setSelection(1, false);
		else if (optionsBox.fill_type.equals("texture"))
			fillSpinner.setSelection(2, false);

		// Called here so the rows match the stored type at once, without waiting for the listener.
		updateFillOptions();

		fillSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				// Each selection rewrites fill_type and refreshes the rows. The texture list opens
				// by itself only while optionsBox holds no preset, so a texture selection made
				// while a preset is held does not open the list screen.
				optionsBox.fill_type = fillOptions[pos];
				updateFillOptions();
                if (optionsBox.preset == null) {
					if (optionsBox.fill_type.equals("texture")) {
						launchTextureOptionActivity();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

    /***
     * Update the fill type option
     */
	private void updateFillOptions() {
		// Shows the rows for the type. Fill shows one wide color thumb, gradient shows two color
		// thumbs, and texture shows only the texture row. Any other type changes no visibility.
		if (optionsBox.fill_type.equals("fill")) {
			findViewById(R.id.option_color).setVisibility(View.VISIBLE);
			hideColor2();
			findViewById(R.id.option_texture).setVisibility(View.GONE);
		} else if (optionsBox.fill_type.equals("gradient")) {
			findViewById(R.id.option_color).setVisibility(View.VISIBLE);
			showColor2();
			findViewById(R.id.option_texture).setVisibility(View.GONE);
			// Repaints color2, since its thumbnail stays invisible while fill is the type.
			loadColorOption((ImageView)findViewById(R.id.thumb_color2), optionsBox.color2);
		} else if (optionsBox.fill_type.equals("texture")) {
			findViewById(R.id.option_color).setVisibility(View.GONE);
			findViewById(R.id.option_texture).setVisibility(View.VISIBLE);
		}
	}

    /***
     * Display the second color button
     */
	private void showColor2() {
		// Color 1 shrinks to 40x40 dp and moves 60 dp in from the right edge, which leaves room
		// for the second thumb.
		findViewById(R.id.thumb_color2).setVisibility(View.VISIBLE);
		ImageView thumbcolor1 = (ImageView)findViewById(R.id.thumb_color);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dpToPixels(this, 40), Utils.dpToPixels(this, 40));
		lp.gravity = Gravity.RIGHT;
		lp.rightMargin = Utils.dpToPixels(this, 60);
		thumbcolor1.setLayoutParams(lp);
	}

    /***
     * Hide the second color button
     */
	private void hideColor2() {
		// Make the color thumb cover almost all the width of option_color
		findViewById(R.id.thumb_color2).setVisibility(View.INVISIBLE);
		// Color 1 widens to 100x40 dp and sits flush against the right edge. INVISIBLE keeps
		// color2's layout space, whereas GONE would free it.
		ImageView thumbcolor1 = (ImageView)findViewById(R.id.thumb_color);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dpToPixels(this, 100), Utils.dpToPixels(this, 40));
		lp.gravity = Gravity.RIGHT;
		lp.rightMargin = 0;
		thumbcolor1.setLayoutParams(lp);
	}

    /***
     * Launch the texture options
     */
	private void launchTextureOptionActivity() {
		Intent intent = new Intent(this, OptionListTextures.class);
		// The current texture id is passed as selected_id. The pick returns under TEXTURE_REQUEST.
		intent.putExtra("selected_id", optionsBox.texture);
		startActivityForResult(intent, TEXTURE_REQUEST) ;
	}

    /***
     * Setup the second color option
     */
	private void setOptionColor2() {
		findViewById(R.id.thumb_color2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog starts at the current color2. Its callback stores the new value and
				// repaints the thumbnail.
				new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener() {
					public void colorChanged(int newcolor) {
						optionsBox.color2 = newcolor;
						loadColorOption((ImageView)findViewById(R.id.thumb_color2), optionsBox.color2);
					}
				}, optionsBox.color2).show();
			}
		});
	}

    /***
     * Setup the texture options button
     */
	private void setOptionTexture () {
		// The texture row reopens the list at any time. The spinner path opens it only while no
		// preset is held.
		findViewById(R.id.option_texture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchTextureOptionActivity();
			}
		});
	}

    /***
     * Setup all the shadow options
     */
	private void setOptionsShadow () {
		// The type spinner comes first because updateShadowOptions, called from it, decides
		// whether the size and color rows are visible.
		setOptionShadowSpinner();
		setOptionShadowSize();
		setOptionShadowColor();
	}

    /***
     * Setup the shadow spinner
     */
	private void setOptionShadowSpinner () {
		// Shadow type spinner
		final Spinner shadowSpinner = (Spinner)findViewById(R.id.spinner_shadow);
		// Position 0 maps to blur, 1 to solid and 2 to none.
		final String[] shadowOptions = {"blur", "solid", "none"};
		String[] shadowOptionsStrings = {getString(R.string.blur), getString(R.string.solid), getString(R.string.none)};
		if (displayWidth <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, shadowOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shadowOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSpinner.setAdapter(adapter);
		}

        // equalsIgnoreCase matches stored values in any case. "blur" or any other value leaves
        // position 0.
        if(optionsBox.shadow.equalsIgnoreCase("solid"))
            shadowSpinner.setSelection(1);
        else if(optionsBox.shadow.equalsIgnoreCase("none"))
            shadowSpinner.setSelection(2);

		updateShadowOptions();

		shadowSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				// Lowercasing keeps the stored value in step with the case-sensitive checks in
				// updateShadowOptions.
				optionsBox.shadow = shadowOptions[pos].toLowerCase(Locale.US);
				updateShadowOptions();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

    /***
     * Update the shadow fill option if selected
     */
	protected void updateShadowOptions() {
		// Matches are exact and case-sensitive. Blur and solid show the color and size rows with
		// their separators, none hides them, and any other value leaves them as they are.
		if (optionsBox.shadow.equals("blur") ||
				optionsBox.shadow.equals("solid")) {
			findViewById(R.id.separator_shadow).setVisibility(View.VISIBLE);
			findViewById(R.id.option_shadowcolor).setVisibility(View.VISIBLE);
			findViewById(R.id.option_shadowsize).setVisibility(View.VISIBLE);
			findViewById(R.id.separator_shadowsize).setVisibility(View.VISIBLE);
		} else if (optionsBox.shadow.equals("none")) {
			findViewById(R.id.separator_shadow).setVisibility(View.GONE);
			findViewById(R.id.option_shadowcolor).setVisibility(View.GONE);
			findViewById(R.id.option_shadowsize).setVisibility(View.GONE);
			findViewById(R.id.separator_shadowsize).setVisibility(View.GONE);
		}
	}

    /**
     * Setup the shadow spinner size
     */
	private void setOptionShadowSize () {
		final Spinner shadowSizeSpinner = (Spinner)findViewById(R.id.spinner_shadowsize);
		// Position 0 maps to small, 1 to normal and 2 to large. A stored "small" or an unknown
		// value leaves position 0.
		final String[] shadowSizeOptions = {"small", "normal", "large"};
		String[] shadowSizeOptionsStrings = {getString(R.string.small), getString(R.string.normal), getString(R.string.large)};
		if (displayWidth <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, shadowSizeOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSizeSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shadowSizeOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSizeSpinner.setAdapter(adapter);
		}


        if(optionsBox.shadow_size.equalsIgnoreCase("normal"))
            shadowSizeSpinner.setSelection(1);
        else if(optionsBox.shadow_size.equalsIgnoreCase("large"))
            shadowSizeSpinner.setSelection(2);

		shadowSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				// Stores the lowercase key, which is sent as text[shadow_size] whenever a shadow
				// is on.
				optionsBox.shadow_size = shadowSizeOptions[pos].toLowerCase(Locale.US);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

    /***
     * Setup the shadow color button
     */
	private void setOptionShadowColor() {
		// The listener is on the option_shadowcolor row, while the color is painted on
		// thumb_shadowcolor.
		findViewById(R.id.option_shadowcolor).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener() {
					public void colorChanged(int newcolor) {
						optionsBox.shadow_color = newcolor;
						loadColorOption((ImageView)findViewById(R.id.thumb_shadowcolor), optionsBox.shadow_color);
					}
				}, optionsBox.shadow_color).show();
			}
		});
		// Paints the stored color at once, so the thumbnail is right before any click.
		loadColorOption((ImageView)findViewById(R.id.thumb_shadowcolor), optionsBox.shadow_color);
	}

    /***
     * Setup all options for the stroke of the superbanner
     */
	private void setOptionsStroke() {
		// The toggle is set up first. Its listener drives the size spinner that
		// setOptionStrokeSize configures next.
		setOptionStrokeCheckbox();
		setOptionStrokeSize();
		setOptionStrokeColor();
	}

    /***
     * Setup the checkbox if a stroke has been selected or not
     */
	private void setOptionStrokeCheckbox() {
		ToggleButton toggleStroke = (ToggleButton)findViewById(R.id.toggle_stroke);
		// restart comes here again: the listener set last time must not turn a preset's width to 2.
		toggleStroke.setOnCheckedChangeListener(null);
		// Any non-zero width counts as a stroke, so the toggle and the size and color rows follow
		// the stored width.
		if (optionsBox.stroke_width != 0) {
			toggleStroke.setChecked(true);
			showStrokeOptions();
		} else {
			toggleStroke.setChecked(false);
			hideStrokeOptions();
		}
		toggleStroke.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Turning the stroke on selects position 1 and stores width 2, the same width that
				// position maps to. Turning it off stores 0, which addParamsOptions treats as no
				// stroke.
				if (isChecked) {
					((Spinner)findViewById(R.id.spinner_strokesize)).setSelection(1);

					showStrokeOptions();
					optionsBox.stroke_width = 2;
				} else {
					hideStrokeOptions();
					optionsBox.stroke_width = 0;
				}
			}

		});
	}

    /***
     * Display the stroke options
     */
	private void showStrokeOptions() {
		findViewById(R.id.option_strokecolor).setVisibility(View.VISIBLE);
		findViewById(R.id.option_strokesize).setVisibility(View.VISIBLE);
		findViewById(R.id.separator_stroke).setVisibility(View.VISIBLE);
		findViewById(R.id.separator_strokesize).setVisibility(View.VISIBLE);
	}

    /***
     * Hide the stroke options
     */
	private void hideStrokeOptions() {
		findViewById(R.id.option_strokecolor).setVisibility(View.GONE);
		findViewById(R.id.option_strokesize).setVisibility(View.GONE);
		findViewById(R.id.separator_strokesize).setVisibility(View.GONE);
		findViewById(R.id.separator_stroke).setVisibility(View.GONE);
	}

    /***
     * Setup the stroke size spinner
     */
	private void setOptionStrokeSize() {
		final Spinner strokeSizeSpinner = (Spinner)findViewById(R.id.spinner_strokesize);
		// Position p stores strokeSizeOptions[p], that is p + 1, so widths run from 1 to 5.
		final int[] strokeSizeOptions = {1, 2, 3, 4, 5};
		String[] strokeSizeOptionsStrings = {"1", "2", "3", "4", "5"};
		if (displayWidth <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, strokeSizeOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			strokeSizeSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strokeSizeOptionsStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			strokeSizeSpinner.setAdapter(adapter);
		}
		// restart comes here again: the listener set last time must not turn a preset's width 0 to 1.
		strokeSizeSpinner.setOnItemSelectedListener(null);
		// Maps the width back to a position. Width 3 gives index 2, and width 0 gives max(-1, 0),
		// so position 0.
		strokeSizeSpinner.setSelection(Math.max(optionsBox.stroke_width - 1, 0));
		strokeSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				optionsBox.stroke_width = strokeSizeOptions[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

    /***
     * Setup the color stroke button
     */
	private void setOptionStrokeColor() {
		// The stroke color row opens the picker at the stored color, and the callback stores and
		// repaints the choice.
		findViewById(R.id.option_strokecolor).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener() {
					public void colorChanged(int newcolor) {
						optionsBox.stroke_color = newcolor;
						loadColorOption((ImageView)findViewById(R.id.thumb_strokecolor), optionsBox.stroke_color);
					}
				}, optionsBox.stroke_color).show();
			}
		});
		// Paints the stored stroke color before any click.
		loadColorOption((ImageView)findViewById(R.id.thumb_strokecolor), optionsBox.stroke_color);
	}

    /***
     * Setup the option boolean if we want a glossy effect
     */
	private void setOptionGlossy() {
		// The checkbox mirrors glossy. Its listener is attached after setChecked, so the initial
		// state is not written back by the new listener.
		CheckBox checkboxGlossy = (CheckBox)findViewById(R.id.checkbox_glossy);
		if (optionsBox.glossy)
			checkboxGlossy.setChecked(true);
		else
			checkboxGlossy.setChecked(false);
		checkboxGlossy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Every change is stored, and addParamsOptions sends it as yes or no.
				optionsBox.glossy = isChecked;
			}
		});
	}

    /***
     * Check the language locale to set the best default font
     *
     * @return default font id
     */
	public String getDefaultFont() {
		// Picks a font id from the language code. For example, "th" returns "104" and "ja" returns
		// "105"; any code not listed falls back to "9".
		String locale = Utils.getLocale(this);
		if (locale.equals("ko") || locale.equals("kr"))
			return "106";
		else if (locale.equals("th"))
			return "104";
		else if (locale.equals("zh") || locale.equals("cn") || locale.equals("ja"))
			return "105";
		else
			return "9";
	}

	private void disableFullOptions () {
	}

    /***
     * Setup the preset options
     */
	private void setOptionPreset() {
		btnPreset = findViewById(R.id.option_preset);
		btnPreset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), OptionListPresets.class);

				// The pick returns under PRESET_REQUEST, and onActivityResult then acts only if
				// optionsBox.preset is non-null.
				startActivityForResult(myIntent, PRESET_REQUEST);
			}
		});
	}

    /***
     * Setup the fonts options
     */
	private void setOptionFont() {
		findViewById(R.id.option_font).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(AddText.this, OptionListFonts.class);
                // The current font id goes out as selected_id. The result sets font_id and the two
                // font warning rows.
                intent.putExtra("selected_id", optionsBox.font_id);
                startActivityForResult(intent, FONT_REQUEST) ;
            }
		});
	}

    /***
     * Setup the fill color button
     */
	private void setOptionColor () {
		// The listener is on thumb_color itself, the view that showColor2 and hideColor2 resize.
		findViewById(R.id.thumb_color).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener() {
					public void colorChanged(int newcolor) {
						optionsBox.color = newcolor;
						loadColorOption((ImageView)findViewById(R.id.thumb_color), optionsBox.color);
					}
				}, optionsBox.color).show();
			}
		});
		// Paints the stored first color before any click.
		loadColorOption((ImageView)findViewById(R.id.thumb_color), optionsBox.color);
	}

    /***
     * Restart all the options and load them
     */
	private void restart() {
        // Reads the display through the window service and refreshes displayWidth for the spinner
        // setups that follow.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displayWidth = Utils.getWidthOverrided(d);
		// Re-runs the setups so every control shows the values now in optionsBox, for example
		// after a preset changed them. setOptionBubble and loadBubbleOption are not repeated, so
		// the bubble button and its thumbnail keep their state.
		setOptionPreset();
		setOptionAlignment();
		setOptionFont();
        setOptionCustomize();
        setOptionShowPresets();
        setOptionFont();
		setOptionsFill();
		setOptionsShadow();
		setOptionsStroke();
		setOptionGlossy();
		// Reloads the font, texture and color thumbnails, including color2, which setOptionColor2
		// does not paint itself.
		loadFontOption();
		loadTextureOption();
		loadColorOptions();
        setTextSize();
	}

    /***
     * Set the size of the text on the buttons
     */
    private void setTextSize() {
        Display d = getWindowManager().getDefaultDisplay();
        int displayWidth = Utils.getWidthOverrided(d);
        // At widths of 480 or less, each label gets SP_SMALLSIZE, 18 sp, and a left margin of
        // PADDING_LEFT, 10 dp converted to pixels. Wider screens keep the layout's own values.
        if (displayWidth <= 480) {
            // One FrameLayout params object is shared by every label, so each label needs a
            // FrameLayout parent, and a later change to this object affects all of them.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(Utils.dpToPixels(this, PADDING_LEFT), 0, 0, 0);
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            final RelativeLayout.LayoutParams paramsrel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(Utils.dpToPixels(this, PADDING_LEFT), 0, 0, 0);
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            ((TextView) findViewById(R.id.text_font)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_alignment)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_filltype)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_color)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_preset)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_texture)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_shadow)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_shadowcolor)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_shadowsize)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_stroke)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_strokecolor)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_strokesize)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_glossy)).setTextSize(SP_SMALLSIZE);
            ((TextView) findViewById(R.id.text_bubbles)).setTextSize(SP_SMALLSIZE);


            ((TextView) findViewById(R.id.text_font)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_alignment)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_filltype)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_color)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_preset)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_texture)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_shadow)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_shadowcolor)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_shadowsize)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_stroke)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_strokecolor)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_strokesize)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_glossy)).setLayoutParams(params);
            ((TextView) findViewById(R.id.text_bubbles)).setLayoutParams(params);
        }
    }

    /***
     * Load the selected preset option
     */
	private void loadPresetOption() {
		ImageView preset_view_thumb = (ImageView)findViewById(R.id.thumb_preset);
        BitmapHelper bh = BitmapHelper.getInstance();

        Utils.log_i("AddText", "preset " + optionsBox.preset_id);

		String previewurl;
		Bitmap preset_bmp;
		// without a preset the bundled default preview is shown
		if (optionsBox.preset_id == null || optionsBox.preset_id.equals("None")) {
			previewurl = "";
			preset_bmp = bh.decodeResource(getResources(), R.drawable.default_preset);
		} else {
			previewurl = "http://cdn.photoapp.example/cdn/images/superbanner_presets_previews/" + optionsBox.preset_id + ".jpg";
			// A chosen preset's preview is requested from the helper by its URL.
			preset_bmp = bh.getBitmap(previewurl);
		}
        // In both branches, a bitmap that is not valid leads to an observer being registered for
        // previewurl, with the thumbnail view and a UI-thread Handler.
        if (BitmapUtils.isBitmapValid(preset_bmp)) {
			preset_view_thumb.setImageBitmap(preset_bmp);
		} else {
	    	BitmapObserver observer = new BitmapObserver(preset_view_thumb, previewurl, new Handler());
	    	bh.registerBitmapObserver(this, observer);
		}
	}

    /***
     * Load font option image
     */
	private void loadFontOption() {
		ImageView font_thumb = (ImageView)findViewById(R.id.thumb_font);
		String previewurl;
		// Follows the bubble pattern. An empty font_id gives no URL and no observer, so the
		// thumbnail keeps its current image.
		if (optionsBox.font_id.equals(NONE))
			previewurl = "";
		else
			previewurl = "http://cdn.photoapp.example/cdn/images/font_previews/" + optionsBox.font_id + ".jpg";
		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap fontthumb = bh.getBitmap(previewurl);
		if (BitmapUtils.isBitmapValid(fontthumb))
			font_thumb.setImageBitmap(fontthumb);
		else if (!optionsBox.font_id.equals(NONE)){
	    	BitmapObserver observer = new BitmapObserver(font_thumb, previewurl, new Handler());
	    	bh.registerBitmapObserver(this, observer);
		}
	}

    /***
     * Load texture option image
     */
	private void loadTextureOption() {
		ImageView texture_thumb = (ImageView)findViewById(R.id.thumb_texture);
		Utils.log_i("textureresult", " texture: " + optionsBox.texture);
		String previewurl;
		// An empty texture id likewise registers no observer and leaves the texture thumbnail as
		// it was.
		if (optionsBox.texture.equals(NONE))
			previewurl = "";
		else
			previewurl = "http://cdn.photoapp.example/cdn/images/photoscripter_previews/" + optionsBox.texture + ".jpg";
		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap texturebmp = bh.getBitmap(previewurl);
		if (BitmapUtils.isBitmapValid(texturebmp))
			texture_thumb.setImageBitmap(texturebmp);
		else if (!optionsBox.texture.equals(NONE)){
	    	BitmapObserver observer = new BitmapObserver(texture_thumb, previewurl, new Handler());
	    	bh.registerBitmapObserver(this, observer);
		}
	}

    /***
     * Show the preset options
     */
	private void setOptionShowPresets() {
		TextView tv = (TextView)findViewById(R.id.text_showpreset);
		// ORs the underline flag into the existing paint flags, so the label is underlined and
		// keeps its other flags.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		findViewById(R.id.option_showpreset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Switching to presets shows the preset row, loads its thumbnail, clears advanced
                // and rebuilds every control through restart.
                setCustomizationOptionsVisible(false);
                setPresetsVisible(true);
                loadPresetOption();
                optionsBox.advanced = false;
			    restart();
			}
		});
	}

    /***
     * Show the advanced options
     */
	private void setOptionCustomize() {
		TextView tv = (TextView)findViewById(R.id.text_customize);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		findViewById(R.id.option_customize).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Switching to the detailed controls reloads only the font and texture thumbnails.
                // The other controls keep the state they already have.
                setCustomizationOptionsVisible(true);
                setPresetsVisible(false);
			    optionsBox.advanced = true;
			    loadFontOption();
			    loadTextureOption();
			}
		});
	}

    /***
     *
     * setCustomizationOptionsVisible
     *
     * show or hide the text options
     *
     * @param visible true if visible, false otherwise
     */
    private void setCustomizationOptionsVisible(boolean visible) {
        // Each group is set to GONE rather than INVISIBLE, so hidden groups take no space.
        findViewById(R.id.option_font_all).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.option_filltype_all).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.option_shadow_all).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.option_stroke_all).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.option_alignment).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.option_glossy).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /***
     * Change the display of the preset option
     *
     * @param visible visible or not
     */
    protected void setPresetsVisible(boolean visible) {
        // Every call shown passes the opposite value to the one given to
        // setCustomizationOptionsVisible, so only one mode is visible at a time.
        findViewById(R.id.option_preset_all).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the picktext menu, which holds the menu_go item handled below.
		getMenuInflater().inflate(R.menu.picktext, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch  (item.getItemId()) {
		// pressing go button will generate the one time text
		case R.id.menu_go:
            EditText edittext = (EditText) findViewById(R.id.edit_addtext);
            String text = edittext.getText().toString();
            // An empty text shows a warning and consumes the event without posting.
            if (text.equals("")) {
                Toast.makeText(this, getString(R.string.no_message_warning), Toast.LENGTH_LONG).show();
                return true;
            }
			// More than 250 characters is refused, and the message reports the length; a
			// 300-character text gives a warning ending in "300.".
			if (text.length() > MAX_CHARS) {
				Toast.makeText(this, getString(R.string.char_limit_warning) + ". "
                        + getString(R.string.you_have) + " " + text.length() + ".", Toast.LENGTH_LONG).show();
				return false;
			}

			// The text is stored in optionsBox because addParamsOptions reads it from there on the
			// worker thread.
			optionsBox.text = text;
			post_text();
			// falls through to the default handling
		default:
			// Other items, and menu_go after a post has started, reach the superclass, whose
			// result is returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    /***
     * Get the result from the option selected
     *
     * @param requestCode request code from the intent
     * @param resultCode result code from the intent
     * @param data data retrieved from the intent
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled list leaves the options unchanged.
		if (resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			switch(requestCode) {
			case PRESET_REQUEST:
				// The chosen preset is held in optionsBox. When it is non-null, its thumbnail is
				// shown, it is passed to fillOptionsWithPreset, and restart rebuilds the controls
				// from the updated options.
				if (optionsBox.preset != null) {
					loadPresetOption();
					optionsBox.fillOptionsWithPreset(optionsBox.preset);
					restart();
				}

				break;
			case FONT_REQUEST:
				optionsBox.font_id = b.getString("selected_id");
                // A true selected_warning shows the warning beside both the font and preset rows;
                // a missing flag counts as false.
                boolean warning = b.getBoolean("selected_warning", false);
                if (warning) {
                    findViewById(R.id.warning_font).setVisibility(View.VISIBLE);
                    findViewById(R.id.warning_font_preset).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.warning_font).setVisibility(View.GONE);
                    findViewById(R.id.warning_font_preset).setVisibility(View.GONE);
                }
				loadFontOption();
				break;
			case TEXTURE_REQUEST:
				// Stores the texture id, which addParamsOptions sends when the fill type is
				// texture.
				optionsBox.texture = b.getString("selected_id");
				loadTextureOption();
				break;
            case BUBBLE_REQUEST:
                // Stores the bubble id, which addParamsOptions sends as text[bubble_id] when it is
                // not empty.
                optionsBox.bubble_id = b.getString("selected_id");
                Utils.log_d("PickText", "bubble: " + optionsBox.bubble_id);
                loadBubbleOption();
                break;
			}
		}
	}

    /***
     * Important attributes for the post
     *
     * @param parameters attributes for the post
     */
	protected void addParamsOptions(List<NameValuePair> parameters) {
        // The bubble pair is added before the text check, so it stays in the list even when that
        // check returns early.
        if (!optionsBox.bubble_id.equals("")) {
            parameters.add(new BasicNameValuePair("text[bubble_id]", optionsBox.bubble_id));
        }
        // The limit is MAX_CHARS. On a null, empty or longer text the method logs and
        // returns, which leaves the text and all style parameters out of the list.
        if (optionsBox.text == null || optionsBox.text.equals("") || optionsBox.text.length() > MAX_CHARS) {
			Utils.log_e("AddText", "failed to create text: " + optionsBox.text);
            return;
        }
        parameters.add(new BasicNameValuePair("text[text]", optionsBox.text));

        // get_url, no_bg and newlines are sent with these same values on every request that passes
        // the check.
        parameters.add(new BasicNameValuePair("get_url", "yes"));
        parameters.add(new BasicNameValuePair("no_bg", "true"));
        parameters.add(new BasicNameValuePair("newlines", "false"));
        parameters.add(new BasicNameValuePair("text[alignment]", optionsBox.alignment));
        parameters.add(new BasicNameValuePair("text[font]", optionsBox.font_id));
        // Colors go as six hex digits. Integer.toHexString(0xFF112233) gives "ff112233", and
        // substring(2) drops the alpha byte to leave "112233". An unknown fill type sends no color
        // pair.
        if (optionsBox.fill_type.equals("fill")) {
            parameters.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
        } else if (optionsBox.fill_type.equals("gradient")) {
            parameters.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
            parameters.add(new BasicNameValuePair("text[color2]", Integer.toHexString(optionsBox.color2).substring(2)));
        } else if (optionsBox.fill_type.equals("texture")) {
            // With no texture chosen, the fill color is sent under text[color] instead.
            if (!optionsBox.texture.equals("")) {
                parameters.add(new BasicNameValuePair("text[texture]", optionsBox.texture));
            } else {
                parameters.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color)));
            }
        }
        // The transparency value must contain '%'. The text before the last '%' is sent, so "80%"
        // becomes "80".
        parameters.add(new BasicNameValuePair("text[transparency]", optionsBox.transparency.substring(0, optionsBox.transparency.lastIndexOf('%'))));
        // The shadow pairs are left out when shadow is "none" in any letter case.
        if (!optionsBox.shadow.equalsIgnoreCase("none")) {
            parameters.add(new BasicNameValuePair("text[shadow]", optionsBox.shadow));
            parameters.add(new BasicNameValuePair("text[shadow_size]", optionsBox.shadow_size));
            parameters.add(new BasicNameValuePair("text[shadow_color]", Integer.toHexString(optionsBox.shadow_color).substring(2)));
        }
        // Stroke pairs are sent only for a positive width, which fits the toggle storing 0 when it
        // is off.
        if (optionsBox.stroke_width > 0) {
            parameters.add(new BasicNameValuePair("text[strokewidth]", Integer.toString(optionsBox.stroke_width)));
            parameters.add(new BasicNameValuePair("text[strokecolor]", Integer.toHexString(optionsBox.stroke_color).substring(2)));
        }
        // Glossy is sent on every request that passes the text check, as yes or no.
        parameters.add(new BasicNameValuePair("text[glossy]", optionsBox.glossy ? "yes" : "no"));
	}

    /***
     * Call to the server to build the superbanner text
     */
	public void post_text() {
		// The request runs on its own thread because Android does not allow network access on the
		// main thread. Any failure is logged, and post then ends the activity without a file.
		Runnable posttext = new Runnable() {
			public void run() {
				// The list is built on the worker thread from optionsBox as it stands when the
				// thread runs.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		    	addParamsOptions(params);

				try {
					post(Constants.ServerPage + "/main/create_superbanner", params);
				} catch (Exception e) {
					Utils.log_printStackTrace(e);
				}
	    	}
		};
		// The thread is named PostThread. post makes the request on it and hands the download back
		// to the UI thread.
		Thread thread = new Thread(null, posttext, "PostThread");
		thread.start();
		// The dialog is indeterminate. returnRes dismisses it after both success and failure.
		m_ProgressDialog = ProgressDialog.show(AddText.this, "", getString(R.string.getting_text), true);
	}

    /***
     * Get the url of the image
     *
     * @param response response to get the image
     * @return url of the image
     */
	protected String getImageURL(HttpResponse response) {

	    String url = "";

	    Header h[] = response.getAllHeaders();

	    // Every header is logged. If Content-Type appears more than once, the last value wins; if
	    // it never appears, url stays empty.
	    for(int i = 0; i < h.length; i++) {
	    	Utils.log_i("imageurl", "response headers " + h[i].getName() + " " + h[i].getValue());
	    	if(h[i].getName().equals("Content-Type"))
	    		url = h[i].getValue();
	    }

	    // The header value is split on '&'. The text before the first '&' plus "tmp/" forms the
	    // base, and the text between the first and last '&' becomes the file name; for "A&B&C" the
	    // result is "Atmp/1_B.png".
	    String server = url.substring(0,url.indexOf("&")) + "tmp/";
	    String image_name = "1_" + url.substring(url.indexOf("&")+1, url.lastIndexOf("&")) + ".png";
	    Utils.log_i("done","imageurl " + server + image_name);
	    return server + image_name;
	}

    /***
     * Post the options to the server and start downloading the resulting image
     *
     * @param url address the options are posted to
     * @param nameValuePairs options sent as multipart parts
     */
	public void post(String url, List<NameValuePair> nameValuePairs) {
		HttpClient httpClient = null;

	    // Both the connect timeout and the socket read timeout are 30 seconds, given to the
	    // builders in milliseconds.
	    int TIMEOUT_SECONDS = 30;
	    
        int timeoutConnection = TIMEOUT_SECONDS*1000;
        int timeoutSocket = TIMEOUT_SECONDS*1000; 
        
        RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeoutConnection).build();
        SocketConfig sc = SocketConfig.custom().setSoTimeout(timeoutSocket).build();

        HttpClientBuilder httpclientbuilder = HttpClientBuilder.create();
        // Each call builds a new client with these defaults.
        httpClient = httpclientbuilder.setDefaultRequestConfig(rc).setDefaultSocketConfig(sc).build();
        
	    HttpPost httpPost = new HttpPost(url);
	    HttpResponse response = null;
        // no-cache asks caches along the way not to answer from a stored response.
        httpPost.addHeader("Cache-Control", "no-cache");

	    try {
	    	MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
	    	mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	for (int index=0; index < nameValuePairs.size(); index++) {
	    		String param_name = nameValuePairs.get(index).getName();
	    		String param_value = nameValuePairs.get(index).getValue();
	    		Utils.log_i("post", "param " + param_name + " " + param_value);
	    		// Pairs named image, picture[file] or mask are read as file paths and attached as
	    		// file parts. addParamsOptions adds none of these names, so its pairs all become
	    		// text parts.
	    		if(param_name.equalsIgnoreCase("image") || param_name.equalsIgnoreCase("picture[file]")) {
	    			mpeb.addPart(param_name, new FileBody(new File(param_value)));
	    			Utils.log_i("post", "image added to post " + param_value);
	    		} else if (param_name.equalsIgnoreCase("mask")) {
	    			mpeb.addPart(param_name, new FileBody(new File(param_value)));
	    			Utils.log_i("post", "mask added to post " + param_value);
	    		} else {
	    			// A pair with a null value is logged and left out. Every other pair becomes a
	    			// UTF-8 text/plain part.
	    			if (param_name != null && param_value != null)
	    				mpeb.addPart(param_name, new StringBody(param_value, ContentType.create("text/plain", "UTF-8")));
	    			else
	    				Utils.log_e("post", "empty param name: " + param_name + " value: " + param_value);
	    		}
	    	}

	    	httpPost.setEntity(mpeb.build());
	        // execute blocks this worker thread until the response arrives or a timeout fails the
	        // call.
	        response = httpClient.execute(httpPost);
	        Utils.log_d("post", "uploaded photo");

	        final String imageurl = getImageURL(response);
			// The task is started through runOnUiThread because an AsyncTask must be executed from
			// the main thread. The date string appended as cachebreaker makes each download URL
			// differ.
			runOnUiThread(new Runnable() {
				public void run() {
		    		String time = Save.getDateString();
		    		new AsyncDownloadImage().execute(imageurl + "?cachebreaker=" + time);
				}
			});

	    } catch (Exception e) {
	    	// Any failure here, a malformed Content-Type included, is logged, no download is
	    	// started and the activity returns without a file.
	    	Utils.log_printStackTrace(e);
	    	runOnUiThread(returnRes);
	    }
	}

    /***
     * Class that downloads the image as and asyncronous task
     */
	protected class AsyncDownloadImage extends AsyncTask<String,Integer,Void> {
		private Bitmap bmp;
		private String image_url, cachefileName, cachepath;
		/**
		 * Holds the content length reported by the connection, which is -1 when unknown. acum
		 * counts the bytes written so far.
		 */
		int length;
		private int acum = 0;

		// This is run in a background thread
		@Override
		protected Void doInBackground(String... params) {
			URL url;
			HttpURLConnection ucon;
			image_url = params[0];
			// Files go into a text folder inside the app's cache directory. mkdirs does nothing
			// when the folder already exists.
			cachepath = IOUtils.getCacheDirectory(AddText.this).getAbsolutePath() + "/text";
			new File(cachepath).mkdirs();
			// The millisecond timestamp gives each download its own file name.
			cachefileName = "text" + System.currentTimeMillis() + ".png";

			// file is assigned before the connection is opened and cleared when the download below
			// fails, so the caller then receives no path.
			file = new File(cachepath, cachefileName);
			ucon = null;
			try {
				url = new URL(image_url);
				Utils.log_i("download", "saving tmp image " + image_url + " in " + file.getAbsolutePath());

				ucon = (HttpURLConnection)url.openConnection();
			    ucon.setRequestProperty("Cache-Control", "no-cache");
			    // Only the connect timeout is set here, at 10 seconds; reads keep the connection's
			    // default.
			    ucon.setConnectTimeout(10000);

				length = ucon.getContentLength();

				publishProgress(0);

				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				FileOutputStream fos = new FileOutputStream(file);

				byte[] buffer = new byte[1024];
				int count = 0;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream. count
				// holds the bytes read in each pass.
				while((count = bis.read(buffer)) != -1 ) {
					acum += count;
					fos.write(buffer, 0, count);
				}

				fos.close();

				Utils.log_i("download", "downloaded " + image_url + " in " +
	                    file.getAbsolutePath());
			} catch (Exception e) {
				Utils.log_printStackTrace(e);
				file = null;
			} finally {
				// The connection is released whether or not the copy succeeded.
				if(ucon != null)
	   				ucon.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so returnRes can dismiss the dialog and finish
			// the activity directly.
			returnRes.run();
		}
	}

	/**
	 * Assigned in post_text and dismissed in returnRes.
	 */
	ProgressDialog m_ProgressDialog;
	/**
	 * The label text size in sp on narrow screens.
	 */
	private final int SP_SMALLSIZE = 18;
    /**
     * The left label margin in dp, converted to pixels by Utils.dpToPixels.
     */
    private final int PADDING_LEFT = 10;

	/**
	 * Ends the activity with RESULT_OK and the downloaded path under "chosenPhoto". An empty
	 * string and "error" 1 are passed when no file was set.
	 */
	private Runnable returnRes = new Runnable() {
        public void run() {
            // The dialog is closed before the result is set and the activity finishes.
            m_ProgressDialog.dismiss();
            Intent resultIntent = new Intent();
            if(file!=null) {
            	resultIntent.putExtra("chosenPhoto", file.toString());
            } else {
            	resultIntent.putExtra("chosenPhoto", "");
            	resultIntent.putExtra("error", 1);
            }
			// The caller must read chosenPhoto and error, not the result code, to tell a failed
			// download from a good one.
			setResult(RESULT_OK, resultIntent);
			finish();
        }
    };

}
