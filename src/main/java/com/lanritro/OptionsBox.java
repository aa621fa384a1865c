/*
 * Holds the single shared set of text style options used across screens. getInstance creates it
 * lazily with default values. fillOptionsWithPreset overwrites most fields by converting a
 * preset's string values into typed ones.
 */
package com.lanritro;

import android.content.Context;

import com.obvotra.components.utils.Utils;

public class OptionsBox {

    /**
     * Created by the first getInstance call; later calls return the same object whatever context
     * they pass.
     */
    private static OptionsBox optionsBox;
 
    String text = "";
    String preset_id = "0";
    public OptionListPresets.Preset preset = null;
    boolean advanced = false;
    String alignment = "center";
    String font_id;

    String transparency;

    String fill_type;
    int color;
    int color2;
    String texture;
    String shadow;
    String shadow_size;
    int shadow_color;
    int stroke_width;
    int stroke_color;
    boolean glossy;
    String bubble_id;

    boolean customBox;
    float box_x0;
    float box_y0;
    float box_x1;
    float box_y1;

    boolean hasHD;
    boolean selectedHD;


    public static OptionsBox getInstance(Context context) {
        if (optionsBox == null) {
            optionsBox = new OptionsBox(context);
        }

        return optionsBox;
    }

    /**
     * Defaults are set here; only font_id depends on the context, through its locale.
     */
    private OptionsBox(Context context) {

        font_id = getDefaultFont(context);

        transparency = "0%";

        fill_type = "fill";
        color = 0xFFFFFFFF;
        color2 = 0xFF000000;
        texture = "";

        shadow = "blur";
        shadow_size = "normal";
        shadow_color = 0xFF000000;

        stroke_width = 0;
        stroke_color = 0xFF000000;

        glossy = true;

        bubble_id = "";

        customBox = false;
        box_x0 = 0;
        box_y0 = 0;
        box_x1 = 0;
        box_y1 = 0;

        hasHD = false;
        selectedHD = false;
    }

    public void fillOptionsWithPreset(OptionListPresets.Preset p) {
        // set the preset values to the options

        font_id = p.font_id;
        Utils.log_i("LOG", "color "+p.color);
        if (p.color.equals("solid"))
            fill_type = "fill";
        else
            fill_type = p.color;

        // Colors arrive as hex-style strings such as "FFFFFF" and are turned into ints by
        // Utils.colorStringToInt.
        color = Utils.colorStringToInt(p.color1);
        color2 = Utils.colorStringToInt(p.color2);
        Utils.log_i("LOG", "texture "+p.texture_id);

        texture = p.texture_id;

        stroke_color = Utils.colorStringToInt(p.stroke_color);
        // stroke "false" forces width 0; otherwise stroke_width must parse as an integer, e.g. "2"
        // gives 2, or parseInt throws.
        if (p.stroke.equals("false"))
            stroke_width = 0;
        else
            stroke_width = Integer.parseInt(p.stroke_width);

        shadow = p.shadow;

        // "0", "1" and "2" map to small, normal and large; any other value, such as the default
        // preset's "normal", leaves shadow_size as it was.
        if (p.shadow_size.equals("0"))
            shadow_size = "small";
        else if (p.shadow_size.equals("1"))
            shadow_size = "normal";
        else if (p.shadow_size.equals("2"))
            shadow_size = "large";

        shadow_color = Utils.colorStringToInt(p.shadow_color);

        glossy = p.glossy.equals("true");

        alignment = p.alignment;

        // Stored with a percent sign, so "0" becomes "0%", the same form as the constructor
        // default.
        transparency = p.transparency+"%";
    }

    /**
     * Picks a font id from the device locale code; any locale not listed gets "9".
     */
    public String getDefaultFont(Context context) {
        String locale = Utils.getLocale(context);
        if (locale.equals("kr")) {
            return "106";
        }
        else if (locale.equals("th")) {
            return "104";
        }
        else if (locale.equals("zh") || locale.equals("cn") || locale.equals("ja")){
            return "105";
        }
        else {
            return "9";
        }
    }

    /**
     * Puts the custom box flag and coordinates back to the constructor defaults.
     */
    public void resetCustombox(){
        customBox = false;
        box_x0 = 0;
        box_y0 = 0;
        box_x1 = 0;
        box_y1 = 0;
    }

}
