/*
 * Shows a paged list of text-style presets fetched as JSON from a server, and stores the one the
 * user picks in the shared OptionsBox. onCreate puts a locally built default preset into both the
 * list rows and presetList. getFirstPage and getNextPage then start background threads running
 * GetNextPresets, which fetches one page through getPresetList and appends each preset to
 * presetList and to the adapter in the same order. That shared order lets addSpecificData find the
 * chosen preset by row position. currentPage and morePresets are the paging state shared by these
 * methods.
 */
package com.lanritro;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionListPresets extends OptionList {

    private String locale;

    /**
     * Next page to request; set to 1 by getFirstPage and advanced only after a page that returned
     * entries.
     */
    private int currentPage;
    /**
     * Cleared when a page comes back empty or fails; after that GetNextPresets does nothing until
     * getFirstPage sets it again.
     */
    private boolean morePresets;

    /**
     * Presets in row order, with the default preset at index 0, so row p is presetList.get(p).
     */
    private ArrayList<Preset> presetList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setFreeSamples(36);
        setThumbSize(LayoutParams.MATCH_PARENT,0);
        presetList = new ArrayList<Preset>();
        Preset default_preset = getDefaultPreset();
        presetList.add(default_preset);
        setDefaultThumb(R.drawable.default_preset);
        setNoThumb(R.drawable.white_preset);

        // The default preset's id is "0", so getPreview gives "None" for it rather than a URL.
        String[] ids = {default_preset.id};
        String[] images = {getPreview(default_preset.id)};
        String[] names = {default_preset.title};
        locale = Utils.getLocale(this);

        setOptionsElements(getString(R.string.select_font_preset), ids, names, images);
        changeOptionlistLayout(R.layout.font_list);
        changeItemLayout(R.layout.only_image_full_object);

        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the preview image URL from a preset id, so id "42" gives
     * .../superbanner_presets_previews/42.jpg; an empty id or "0", the local default, yields
     * "None".
     */
    private String getPreview (String id){
        if (id.equals("") || id.equals("0")) return "None";
        else
            return "http://static.example/cdn/images/superbanner_presets_previews/" + id + ".jpg";
    }

    /**
     * get the list of presets from the server
     */
    private Preset[] getPresetList(int page) {
        Long ttl = 100000L;
        XmlLoader loader = new XmlLoader(getBaseContext());
        String response =  loader.getXml("http://data.example/json/banner_presets/"+page, ttl);
        JSONObject json;
        try {
            Preset[] presets;

            json = Util.parseJson(response);

            // getJSONArray throws when "data" is missing, which reaches the outer catch and
            // returns null; an empty array gives a zero-length result instead; either way paging
            // stops.
            JSONArray entries = json.getJSONArray("data");
            if (entries==null || entries.length()==0) {
                Utils.log_e("getPreset", "Error getting data xml");
                presets = new Preset[0];
            }
            else {
                // The array is sized to the full entry count, so entries that are skipped or fail
                // to parse leave null slots, which GetNextPresets passes over.
                presets = new Preset[entries.length()];

                for (int i=0; i<entries.length(); i++) {
                    try {

                        String title = Utils.getJsonString(entries.getJSONObject(i), "title", "");
                        String preset_id = Utils.getJsonString(entries.getJSONObject(i), "id",  "");
                        // Entries without a title or id are skipped; the literal after each key
                        // below is that field's fallback, e.g. a missing font_id becomes "9".
                        if (title.equals("") || preset_id.equals("")) continue;
                        String font_id = Utils.getJsonString(entries.getJSONObject(i), "font_id", "9");
                        String color = Utils.getJsonString(entries.getJSONObject(i), "color", "solid");
                        String color1 = Utils.getJsonString(entries.getJSONObject(i), "color1", "FFFFFF");
                        String color2 = Utils.getJsonString(entries.getJSONObject(i), "color2", "000000");
                        String texture_id = Utils.getJsonString(entries.getJSONObject(i), "texture_id", "");
                        String stroke = Utils.getJsonString(entries.getJSONObject(i), "stroke", "false");
                        String stroke_color = Utils.getJsonString(entries.getJSONObject(i), "stroke_color", "000000");
                        String stroke_width = Utils.getJsonString(entries.getJSONObject(i), "stroke_width", "2");
                        String shadow = Utils.getJsonString(entries.getJSONObject(i), "shadow", "blur");
                        String shadow_size = Utils.getJsonString(entries.getJSONObject(i), "shadow_size", "1");
                        String shadow_color = Utils.getJsonString(entries.getJSONObject(i), "shadow_color", "000000");
                        String glossy = Utils.getJsonString(entries.getJSONObject(i), "glossy", "true");
                        String alignment = Utils.getJsonString(entries.getJSONObject(i), "alignment", "center");
                        String transparency = Utils.getJsonString(entries.getJSONObject(i), "transparency", "0");
                        String notsupported = Utils.getJsonString(entries.getJSONObject(i), "notsupported", "");

                        // A server entry with id "0" is replaced by the local default, so its font
                        // follows the device locale.
                        if (preset_id.equals("0"))
                            presets[i] = getDefaultPreset();
                        else
                            presets[i] = new Preset(title, preset_id, font_id, color, color1, color2, texture_id,  stroke,
                                    stroke_color, stroke_width, shadow,
                                    shadow_size, shadow_color, glossy,
                                    alignment, transparency, notsupported);

                    } catch (JSONException e) {
                        Utils.log_printStackTrace(e);
                    }
                }

            }

            return presets;

        } catch (Exception e) {
            Utils.log_printStackTrace(e);
            return null;
        } catch (FacebookError e) {
            Utils.log_printStackTrace(e);
            return null;
        }
    }

    /**
     * Builds the id "0" preset from fixed style values plus the locale-dependent default font from
     * OptionsBox.
     */
    private Preset getDefaultPreset() {
        OptionsBox ob = OptionsBox.getInstance(this);
        String font = ob.getDefaultFont(this);
        return new Preset("Default", "0", font, "solid", "FFFFFF", "000000", "1706", "false",
                "000000", "2", "blur", "normal", "000000", "false",
                "center", "0", "");
    }

    /**
     * get the first page
     */
    @Override
    public synchronized void getFirstPage() {
        // Paging state is reset first, so a new first-page load starts at page 1 even after an
        // earlier page ended paging.
        currentPage = 1;
        morePresets = true;
        (new Thread(this.GetNextPresets)).start();
    }

    /**
     * get the next page
     */
    @Override
    public synchronized void getNextPage() {
        (new Thread(this.GetNextPresets)).start();
    }

    /**
     * run is synchronized on this Runnable, so overlapping page loads run one after the other, and
     * the second reads the page number the first advanced. Example: page 1 returns three presets,
     * they are appended and currentPage becomes 2; if page 2 is then empty, morePresets turns
     * false and later runs return at once.
     */
    Runnable GetNextPresets = new Runnable() {
        @Override
        public synchronized void run() {
            if (morePresets) {
                Preset [] presets = getPresetList(currentPage);
                if (presets!=null && presets.length>0) {
                    for (int i=0; i<presets.length; i++) {
                        // entries that could not be parsed are left empty
                        if (presets[i] == null) continue;
                        presetList.add(presets[i]);
                        Utils.log_i("OLPreset", "id "+presets[i].id);
                        addObjectToAdapter(presets[i].title, getPreview(presets[i].id), presets[i].id);
                    }
                    currentPage++;
                }
                else {
                    morePresets = false;
                }
            }
        }
    };

    @Override
    protected void addSpecificData(EfficientAdapter.ListedObject selection, int position, Intent data) {
        // position indexes presetList, which holds the same items in the same order as the rows.
        Preset p = presetList.get(position);

        OptionsBox ob = OptionsBox.getInstance(this);
        ob.preset = p;
        ob.preset_id = ob.preset.id;
    }
    /**
     * One preset's style values, kept as the strings received and converted to typed values by
     * OptionsBox.fillOptionsWithPreset.
     */
    class Preset {

        public String title;
        public String id;
        public String font_id;
        public String color;
        public String color1;
        public String color2;
        public String texture_id;
        public String stroke;
        public String stroke_color;
        public String stroke_width;
        public String shadow;
        public String shadow_size;
        public String shadow_color;
        public String glossy;
        public String alignment;
        public String transparency;
        public String notsupported;

        /**
         * Two presets are equal when their ids match, whatever their other fields hold.
         */
        @Override
        public boolean equals(Object o)
        {
           return (o instanceof Preset && this.id.equals(((Preset) o).id));
        }

        Preset (String title, String id, String font_id, String color, String color1, String color2, String texture_id,
                String stroke, String stroke_color, String stroke_width, String shadow, String shadow_size, String shadow_color,
                String glossy, String alignment, String transparency, String notsupported) {
            this.title = title;
            this.id = id;
            this.font_id = font_id;
            this.color = color;
            this.color1 = color1;
            this.color2 = color2;
            this.texture_id = texture_id;
            this.stroke = stroke;
            this.stroke_color = stroke_color;
            this.stroke_width = stroke_width;
            this.shadow = shadow;
            this.shadow_size = shadow_size;
            this.shadow_color = shadow_color;
            this.glossy = glossy;
            this.alignment = alignment;
            this.transparency = transparency;
            this.notsupported = notsupported;
        }
    }
}
