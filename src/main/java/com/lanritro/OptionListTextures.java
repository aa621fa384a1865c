/*
 * Shows a paged list of textures fetched as JSON from a server for the user to pick from. The list
 * starts empty. getFirstPage and getNextPage start background threads running GetNextTextures,
 * which fetches one page through getTextureList and appends each texture to the adapter. While
 * page 1 loads, it also sets the activity result to the first texture when the previous selection
 * was "none". currentPage and moreTextures are the paging state shared by these methods.
 */
package com.lanritro;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionListTextures extends OptionList {


    private int currentPage;
    private boolean moreTextures;

    private boolean found = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setFreeSamples(36);
        setThumbSize(65,65);

        // No local entries: every row comes from the server pages.
        final String[] ids = new String[0];
        final String[] images = new String[0];
        final String[] names = new String[0];

        setOptionsElements(getString(R.string.texture), ids, names, images);
        super.onCreate(savedInstanceState);

    }

    /**
     * get the first page
     */
    @Override
    public synchronized void getFirstPage() {
        // Paging state is reset so a new load starts at page 1 even after an earlier empty page.
        currentPage = 1;
        moreTextures = true;
        (new Thread(this.GetNextTextures)).start();

    }

    /**
     * get the next page
     */
    @Override
    public synchronized void getNextPage() {
        (new Thread(this.GetNextTextures)).start();


    }

    /**
     * run is synchronized on this Runnable, so overlapping page loads run in turn; an empty or
     * failed page clears moreTextures and stops further paging, and currentPage advances only
     * after a page with entries.
     */
    Runnable GetNextTextures = new Runnable() {
        @Override
        public synchronized void run() {
            if (moreTextures) {

                Texture [] textures = getTextureList(currentPage);
                if (textures!=null && textures.length>0) {
                    for (int i=0; i<textures.length; i++) {
                        // entries that could not be parsed are left empty
                        if (textures[i] == null) continue;

                        // When the previous selection is "none", the first texture of page 1
                        // becomes the result up front, so leaving without tapping still returns a
                        // texture. This only happens if that first entry parsed, because a null
                        // slot at index 0 is skipped above.
                        if (i==0 && currentPage == 1 && old_selection.equals("none")) {
                            Intent data = new Intent();
                            data.putExtra("selected_id", textures[i].id);
                            data.putExtra("selected_name", textures[i].name);
                            OptionListTextures.this.setResult(RESULT_OK, data);
                        }

                        addObjectToAdapter(textures[i].name, getPreview(textures[i].id), textures[i].id);
                    }
                    currentPage++;
                }
                else {
                    moreTextures = false;
                }
            }
        }
    };

    /**
     * An empty id, which is what getTextureList stores for "none", or "none" itself yields "None"
     * instead of a URL.
     */
    private String getPreview (String id){
        if (id.equals("") || id.equals("none")) return "None";
        else
            return "http://static.example/cdn/images/photoscripter_previews/" + id + ".jpg";
    }

    /**
     * get the list of textures from the server
     */
    private Texture[] getTextureList(int page) {
        Long ttl = 0L;
        XmlLoader loader = new XmlLoader(getBaseContext());
        String locale = Utils.getLocale(this);
        String response =  loader.getXml("http://data.example/json/banner/"+page+"?lang="+locale+"&new=", ttl);
        JSONObject json;
        try {
            Texture [] textures;

            json = Util.parseJson(response);

            // A missing "data" key throws and reaches the outer catch, returning null; an empty
            // array gives a zero-length result; both end paging.
            JSONArray entries = json.getJSONArray("data");
            if (entries==null || entries.length()==0) {
                Utils.log_e("getTexture", "Error getting data xml");
                textures = new Texture[0];
            }
            else {
                textures = new Texture[entries.length()];

                for (int i=0; i<entries.length(); i++) {
                    try {
                        // getString throws when title or effid is missing; the inner catch logs it
                        // and leaves that slot null.
                        String name = entries.getJSONObject(i).getString("title");
                        String effid = entries.getJSONObject(i).getString("effid");
                        if (effid.equals("none"))
                            textures[i] = new Texture(name,"");
                            else
                            textures[i] = new Texture(name,effid);
                    } catch (JSONException e) {
                        Utils.log_printStackTrace(e);
                    }
                }

            }

            return textures;

        } catch (Exception e) {
            Utils.log_printStackTrace(e);
            return null;
        } catch (FacebookError e) {
            Utils.log_printStackTrace(e);
            return null;
        }
    }

    /**
     * A texture's display name and id; two textures are equal when their ids match.
     */
    static class Texture {

        public String name;
        public String id;

        @Override
        public boolean equals(Object o)
        {
           return (o instanceof Texture && this.id.equals(((Texture) o).id));
        }

        Texture (String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    @Override
    protected void addSpecificData(EfficientAdapter.ListedObject selection, int position, Intent data) {
        // do nothing
    }
}
