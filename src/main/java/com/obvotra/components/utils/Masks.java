/*
 * Keeps a short recently-used list of masks, at most three, each tying an image path to a mask
 * file, an optional area file and a bounding rectangle, and stores the list as JSON in the default
 * SharedPreferences. The singleton loads the list from preferences when it is first created.
 * addMask drops any entry for the same image, evicts position 0 when the list is full, appends the
 * new entry and saves. findMaskByIndex moves a hit to the end, so the list runs from least to most
 * recently used. Mask and area files live in the cache directory and are named by prefix plus
 * index through getFile, and getNewMaskFileIndex returns the first mask number with no file.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.obvotra.components.images.wasp.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Masks {
    private static final String TAG = "Masks";

    private static final String MASKS_PREFERENCE = "saved_masks";
    /**
     * Upper bound on list size; addMask evicts when the size reaches it, and asserts that a new
     * index stays below it.
     */
    private static final int MASKS_CAPACITY = 3;
    /**
     * Holds whichever context was passed on the first getInstance call; later contexts are
     * ignored.
     */
    private static Masks masks_instance = null;

    /**
     * Stays null until getMasks runs or a non-empty saved string is loaded; position 0 is the
     * oldest entry and the end is the newest.
     */
    List<Mask> masks = null;
    private Context context;

    private Masks(Context context){
        this.context = context;
        loadFromDisk();
    }

    /**
     * The first call builds the instance and loads saved masks; every later call returns that same
     * object.
     */
    public static Masks getInstance(Context context){
        if (masks_instance == null)
            masks_instance = new Masks(context);
        return masks_instance;
    }

    public List<Mask> getMasks(){
        if (masks == null)
            masks = new ArrayList<Mask>(MASKS_CAPACITY);
        return masks;
    }

    /**
     * Scans from the end so the most recently appended match wins, skipping null slots; returns
     * null when no entry has this image path.
     */
    public Masks.Mask findMask(String image_path){
        masks = getMasks();
        masksToString();
        Mask m;
        for (int i=masks.size()-1; i>=0; i--) {
            m = masks.get(i);
            if (m == null)
                continue;
            if (m.image_path.equals(image_path)){
                return m;
            }
        }
        return null;
    }

    /**
     * Resets only the in-memory list; nothing is written until saveToDisk runs.
     */
    private void clearMasks(){
        masks = new ArrayList<Mask>(MASKS_CAPACITY);
    }

    /**
     * Persists an empty JSON array; the mask and area files themselves are not deleted here.
     */
    public void clearMasksCache(){
        clearMasks();
        saveToDisk();
    }

    /**
     * Entries that are null or have an empty image path are left out, and the four minRect keys
     * are written only when minRect is set. An exception on one entry is logged and only that
     * entry is skipped.
     */
    private String toJSonString(){
        JSONArray json = new JSONArray();

        for (Mask m:masks) {
            JSONObject mask = new JSONObject();
            try {
                if (m != null && !m.image_path.equals("")) {
                    mask.put("index", m.index);
                    mask.put("image_path", m.image_path);
                    mask.put("mask_path", m.mask_path);
                    mask.put("area_path", m.area_path);
                    if (m.minRect != null){
                        mask.putOpt("minRectLeft", m.minRect.left);
                        mask.putOpt("minRectTop", m.minRect.top);
                        mask.putOpt("minRectRight", m.minRect.right);
                        mask.putOpt("minRectBottom", m.minRect.bottom);
                    }
                    json.put(mask);
                }
            } catch (Exception e) {
                Utils.log_e(TAG, "mask loading error " + m);
                if (m != null)
                    Utils.log_e(TAG, "mask image_path " + m.image_path);
                Utils.log_printStackTrace(e);
            }
        }
        return json.toString();
    }

    /**
     * Removes the first entry whose image path matches, optionally deleting its files. On a match
     * it returns right after removal without reaching saveToDisk, so addMask saves afterwards.
     */
    public void deleteMask(String image_path, boolean delete_from_disk){
        masks = getMasks();
        for (int i=0; i<masks.size(); i++) {
            Mask m = masks.get(i);
            if (m == null)
                continue;
            if (m.image_path.equals(image_path)){
                Utils.log_d(TAG, "delete mask pos " + i + " index " + m.index + " image " + m.image_path + " area " + m.area_path + " mask " + m.mask_path);
                if (delete_from_disk){
                    Utils.log_d(TAG, "delete mask from fisk");
                    deleteMaskFromDisk(m);
                }
                masks.remove(i);
                return;
            }
        }
        saveToDisk();
    }

    /**
     * Deletes the mask and area files named by the stored paths; the results of delete are not
     * checked.
     */
    private void deleteMaskFromDisk(Mask m) {
        File mask = new File(m.mask_path);
        if (mask != null)
            mask.delete();

        File area = new File(m.area_path);
        if (area != null)
            area.delete();
    }

    /**
     * Example: list [A(0), B(1), C(2)] and addMask(1, "B", ...). B is found with the same index,
     * so its files are kept and the list becomes [A, C]. Size 2 is below 3, so nothing is evicted,
     * and B is appended to give [A, C, B], which is then saved.
     */
    public void addMask(int index, String image_path, String mask_path, String area_path, RectF minRect){
        Mask m = findMask(image_path);
        if (m != null){
            // Same index means the new entry uses the same file names, so the old files are kept;
            // a different index deletes the old files.
            boolean same_index = index == m.index;
            Utils.log_d(TAG, "is replacing index " + !same_index);
            deleteMask(image_path, !same_index);
            Utils.log_d(TAG, "delete mask index " + m.index + " image " + m.image_path + " area " + m.area_path + " mask " + m.mask_path);
        }
        // Full list: the oldest entry, at position 0, is removed and its files are deleted before
        // appending.
        if (masks.size() == MASKS_CAPACITY)
            deleteLastUsedMask();

        Utils.log_d(TAG, "Utils index " + index + " masks size " + masks.size() + " MASKS_CAPACITY " + MASKS_CAPACITY );
        // These checks only take effect when Java assertions are enabled.
        assert (masks.size() < MASKS_CAPACITY);
        assert (index < MASKS_CAPACITY);

        Utils.log_d(TAG, "Add mask index " + index + " image " + image_path + " area " + mask_path + " mask " + area_path);
        addMaskLast(index, image_path, mask_path, area_path, minRect);

        masksToString();
        saveToDisk();
    }

    /**
     * Position 0 is the least recently used, because adds and findMaskByIndex hits go to the end;
     * addMask calls this only when the list is full, so get(0) exists.
     */
    private void deleteLastUsedMask(){
        deleteMask(masks.get(0).image_path, true);
    }

    /**
     * Only logs each slot with its position, including null slots; it returns nothing.
     */
    private void masksToString() {
        Utils.log_d(TAG, "MASK LIST: ");
        int i=0;
        for (Mask m:masks){
            if (m != null)
                Utils.log_d(TAG, "[Mask " + i + " index " + m.index + " image " + m.image_path + " area " + m.area_path + " mask " + m.mask_path + "]");
            else
                Utils.log_d(TAG, "[Mask " + i + " null]");
            i++;
        }

    }

    private void addMaskLast(int index, String image_path, String mask_path, String area_path, RectF minRect){
        Mask m = new Mask(index, image_path, mask_path, area_path, minRect);
        masks.add(m);
    }

    /**
     * Rebuilds the masks field from the stored JSON and returns it. A parse failure is logged and
     * leaves json null, which yields an empty list.
     */
    private List<Mask> fromJsonString(String saved_masks) {
        JSONArray json = null;
        try {
            json = new JSONArray(saved_masks);
        } catch (Exception e) {
            Utils.log_e(TAG, "Error parsing input masks json");
            Utils.log_printStackTrace(e);
        }

        clearMasks();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonMask = null;
                try {
                    jsonMask = json.getJSONObject(i);
                } catch (JSONException e) {
                    Utils.log_printStackTrace(e);
                    Utils.log_e(TAG, "Error parsing input masks json");
                }
                if (jsonMask != null) {
                    int index = jsonMask.optInt("index");
                    String ip = jsonMask.optString("image_path");
                    String mp = jsonMask.optString("mask_path");
                    String ap = jsonMask.optString("area_path");
                    // Missing rect keys give RectF(1, 1, 0, 0), where left exceeds right; so an
                    // entry saved without minRect reloads as an inverted, empty rectangle rather
                    // than null.
                    float minRectLeft = (float) jsonMask.optDouble("minRectLeft", 1);
                    float minRectTop = (float) jsonMask.optDouble("minRectTop", 1);
                    float minRectRight = (float) jsonMask.optDouble("minRectRight", 0);
                    float minRectBottom = (float) jsonMask.optDouble("minRectBottom", 0);
                    RectF r = new RectF(minRectLeft, minRectTop, minRectRight, minRectBottom);
                    Utils.log_d(TAG, "mask found " + index + " imagepath " + ip + " ap " + ap + " mp " + mp + " r " + r.toString());
                    // An entry is kept only if its image path is non-empty, its mask file exists
                    // and that path ends with the index digits, and its area path is empty or
                    // names an existing file that also ends with the index. Example: index 2 with
                    // ".../mask2" passes, but ".../mask3" is dropped.
                    if (!ip.equals("") &&
                            new File(mp).exists() &&
                             mp.endsWith(Integer.toString(index)) &&
                            (ap.equals("") ||
                            (!ap.equals("") && new File(ap).exists() &&
                                     ap.endsWith(Integer.toString(index))))){
                        Mask m = new Mask(index, ip, mp, ap, r);
                        masks.add(m);
                        Utils.log_d(TAG, "load mask index " + index + " imagepath " + ip);
                    } else {
                        Utils.log_d(TAG, "load mask index " + index + " imagepath " + ip + " failed miserably!");
                    }
                }
            }
        }

        return masks;
    }

    /**
     * Serializes the whole list and overwrites the stored value; commit writes synchronously.
     */
    private void saveToDisk() {
        String saved_masks = toJSonString();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(MASKS_PREFERENCE, saved_masks);
        Utils.log_d(TAG, "saved!!! " + saved_masks);
        editor.commit();
    }

    /**
     * An empty or absent stored string leaves masks null, and getMasks then creates an empty list
     * on demand.
     */
    private void loadFromDisk() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String saved_masks = prefs.getString(MASKS_PREFERENCE,"");

        if (!saved_masks.equals(""))
            masks = this.fromJsonString(saved_masks);

        if (masks != null)
            Utils.log_d(TAG, "loaded!!! " + saved_masks + " size now " + masks.size());

    }

    /**
     * Non-static inner class with public mutable fields; a path that does not end with the index
     * is rejected only when assertions are on.
     */
    public class Mask {
        public int index;
        public String image_path;
        public String mask_path;
        public String area_path;
        public RectF minRect;

        public Mask(int index, String image_path, String mask_path, String area_path, RectF minRect){
            // getFile names them prefix plus index, with no extension.
            assert mask_path.endsWith("" + index);
            assert area_path.equals("") || area_path.endsWith("" + index);
            this.index = index;
            this.image_path = image_path;
            this.mask_path = mask_path;
            this.area_path = area_path;
            this.minRect = minRect;
        }
    }


    public File getMaskFile(int mask_index){
        return getFile("mask", mask_index);
    }

    public File getAreaFile(int area_index){
        return getFile("area", area_index);
    }

    /**
     * Makes sure the cache directory exists, then creates an empty file if needed. Example:
     * getFile("mask", 2) gives <cache>/mask2. Returns null if the file could not be created or the
     * name is a directory.
     */
    private File getFile(String prefix, int index) {
        File temp;
        String path = IOUtils.getCacheDirectory(context).getAbsolutePath();
        String fileName = prefix + index;
        temp = new File(path, "");
        if (temp != null) {
            temp.mkdirs();
        }
        temp = new File(path, fileName);
        if (!temp.exists()) {
            try {
                temp.createNewFile();
            } catch (IOException e) {
                Utils.log_printStackTrace(e);
            }
        }
        if (!temp.exists() || temp.isDirectory()) {
            return null;
        }
        return temp;
    }

    /**
     * Probes mask0, mask1 and so on, and returns the first number with no file. Example: with
     * mask0 and mask1 present it returns 2. It does not create the file, so two calls before
     * getMaskFile return the same number.
     */
    public int getNewMaskFileIndex(){
        int mask_index = 0;
        File temp;
        String path = IOUtils.getCacheDirectory(context).getAbsolutePath();
        String fileName = "mask" + mask_index;
        temp = new File(path, "");
        if (temp != null) {
            temp.mkdirs();
        }
        temp = new File(path, fileName);
        while (temp.exists()) {
            mask_index++;
            fileName = "mask"+ Integer.toString(mask_index);
            temp = new File(path, fileName);
        }
        return mask_index;
    }

    /**
     * Searches from the end. A hit is removed with its files kept and then re-appended, making it
     * the most recent; this reorder is not saved here. Returns null when no entry has this index.
     */
    public Mask findMaskByIndex(int index) {
        masks = getMasks();
        for (int i=masks.size()-1; i>=0; i--) {
            Mask m = masks.get(i);
            if (m == null)
                continue;
            if (m.index == index) {
                deleteMask(m.image_path, false);
                masks.add(m);
                return m;
            }
        }
        return null;
    }
}
