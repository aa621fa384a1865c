/*
 * Loads the subcategories of the category id given in the extras. It returns the chosen background
 * along with the id of the subcategory row that was tapped. bringSubCats starts a worker that
 * fetches the list and parses it into lsubcats and lsubcatsid. The worker then posts gotSubCats,
 * which copies them into the lists the adapter reads. When launched with from "Adjust", two fixed
 * rows (remove and plain color) come first and finish immediately. Any other row opens
 * MainLazyMenu with request code 2. The tapped position is saved in lposition so that
 * onActivityResult can return that row's id.
 */
package com.lanritro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseStickerSubcat extends ActionBarActivity {
    EfficientAdapter adapter;

    /**
     * Set from the "chosenCatId" extra and appended to the request URL.
     */
    String chosenCatId;
    /**
     * Replaced in onCreate by the "from" extra. Later code calls equals on it, so the caller must
     * supply that extra.
     */
    String from = "";
    String chosenPhoto;

    /**
     * Row-aligned lists read by the adapter. They are only modified in gotSubCats, on the UI
     * thread.
     */
    ArrayList<String> subcats, subcatsid;
    /**
     * Staging lists filled by the worker thread.
     */
    ArrayList<String> lsubcats, lsubcatsid;

    /**
     * Row most recently tapped, read back in onActivityResult to pick the returned id.
     */
    int lposition = 0;

    /**
     * Runs on the UI thread. It moves the staged entries into the displayed lists and refreshes
     * the view.
     */
    private Runnable gotSubCats = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < lsubcats.size(); i++) {
                subcats.add(lsubcats.get(i));
                subcatsid.add(lsubcatsid.get(i));
            }


            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    private Runnable getSubCats;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cats);
        Utils.setTitleSupport(this, getString(R.string.choose_category), 0);

        Bundle b = getIntent().getExtras();
        chosenCatId = b.getString("chosenCatId");
        from = b.getString("from");

        subcats = new ArrayList<String>();
        subcatsid = new ArrayList<String>();

        lsubcats = new ArrayList<String>();
        lsubcatsid = new ArrayList<String>();

        ListView lv = (ListView) findViewById(R.id.ListView01);

        adapter = new EfficientAdapter(this);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Saved before branching so that the result handler knows which row launched the
                // child.
                lposition = position;

                // The fixed rows exist only for "Adjust". From any other caller, position 0 is the
                // first server subcategory.
                if (position == 0 && from.equals("Adjust")) {

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("chosenBg", "remove");
                    setResult(RESULT_OK, resultIntent);
                    finish();

                } else if (position == 1 && from.equals("Adjust")) {

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("chosenBg", "plaincolor");
                    setResult(RESULT_OK, resultIntent);
                    finish();

                } else {

                    Intent myIntent = new Intent(view.getContext(), MainLazyMenu.class);
                    // With "Adjust", indices 0 and 1 hold the fixed ids "0" and "1", so server ids
                    // start at index 2.
                    myIntent.putExtra("chosenCat", subcatsid.get(position));
                    myIntent.putExtra("type", 2);
                    startActivityForResult(myIntent, 2);

                }
            }
        });

        bringSubCats();
    }

    public void bringSubCats() {
        // A fresh Runnable is built on each call; it reads chosenCatId and from, which onCreate
        // has already set.
        getSubCats = new Runnable() {
            @Override
            public void run() {

                Long ttl = 86400000L;// ttl of the xml. here it's 24h

                XmlLoader xml = new XmlLoader(getBaseContext());

                try {

                    // chosenCatId is appended as given, e.g. "7" yields "...?catid=7". An
                    // exception here skips the fixed rows as well.
                    String response = xml.getXml("http://api.stickers.example/json/sticker_subcats/1?catid=" + chosenCatId, ttl);

                    // The fixed rows are added after the response arrives but before parsing, so a
                    // parse failure still leaves them in place.
                    if (from.equals("Adjust")) {
                        lsubcats.add(getString(R.string.remove_current3));
                        lsubcatsid.add("0");
                        lsubcats.add(getString(R.string.plain_color));
                        lsubcatsid.add("1");
                    }

                    JSONObject object = Util.parseJson(response);

                    JSONArray thecats = object.getJSONArray("data");

                    // Name and id are appended as a pair, both read before either is added. A
                    // malformed entry throws to the outer catch, which ends the loop, and earlier
                    // entries are kept.
                    for (int t=0; t<thecats.length(); t++) {
                        String name = thecats.getJSONObject(t).getString("name");
                        lsubcatsid.add(thecats.getJSONObject(t).getString("subcatid"));
                        lsubcats.add(name);
                    }

                } catch (FacebookError e) {
                    Utils.log_printStackTrace(e);

                } catch (Exception e){
                    Utils.log_printStackTrace(e);
                }

                // Posted even after a failure, so any rows staged so far are still shown.
                runOnUiThread(gotSubCats);
            }
        };

        // Runs the worker on its own named thread, off the UI thread.
        Thread thread = new Thread(null, getSubCats, "getSubCats");
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // See which child activity is calling us back.

        if (resultCode == RESULT_OK && requestCode == 2) {


            Intent resultIntent = new Intent();

            resultIntent.putExtra("chosenBg", data.getStringExtra("chosenBg"));
            // The id comes from this list and the saved row, not from the child's data. For
            // example, with "Adjust" and lposition 2, it is the first server subcatid.
            resultIntent.putExtra("chosenCat", subcatsid.get(lposition));
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Zero until gotSubCats has copied the staged entries.
            return subcats.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // get a view that displays the data at the specified position
        public View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid unnecessary calls
            ViewHolder holder;

            // Check if we need to create a new view
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.scat, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                // convertView is not null, so we use it and retrieve the reference
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(subcats.get(position));

            return convertView;
        }

        class ViewHolder
        {
            TextView text;
        }
    }
}
