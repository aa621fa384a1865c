/*
 * Fetches news items as JSON on a background task and shows each one that passes its filters as an
 * alert dialog. showNews fills the context, editor and last-read id fields that the task and the
 * button listeners later read, so it must run before the task starts. The background step loads
 * the response through XmlLoader and turns the "data" array into NewMessage records. Back on the
 * main thread, an item is shown if its id is above the stored one, it is at most seven days old
 * and it targets this app; "update" items also need a newer version. The highest id seen is then
 * saved.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDialogs {

    /**
     * Highest news id already handled; items at or below it are skipped.
     */
    private int id_last_news;
    private Context context;
    private SharedPreferences.Editor editor;

    private void showUpdateNewsDialog(String title, String news, String follow) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(news);

        // Update items get a "Google Play" button that opens the item's follow URL.
        dialog.setPositiveButton("Google Play", new OnClickFollow(follow));

        dialog.setNegativeButton(context.getString(R.string.cancel), null);

        AlertDialog newsDialog = dialog.create();
        newsDialog.show();
    }

    private void showInfoNewsDialog(String title, String news, String follow) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(news);

        dialog.setPositiveButton(context.getString(R.string.ok_normal), new OnClickFollow(follow));

        dialog.setNegativeButton(context.getString(R.string.cancel), null);

        AlertDialog newsDialog = dialog.create();
        newsDialog.show();
    }

    private void showGenericNewsDialog(String title, String news, String follow) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(news);

        // Generic items have only one button, which still opens the follow URL.
        dialog.setNeutralButton(context.getString(R.string.ok_normal), new OnClickFollow(follow));

        AlertDialog newsDialog = dialog.create();
        newsDialog.show();
    }

    public void showNews(Context c) {
        context = c;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        editor = prefs.edit();
        // Defaults to 0, so on a first run every positive id counts as new.
        id_last_news = prefs.getInt("lastReadedNew", 0);

        String locale = Utils.getLocale(c);

        String url = "https://api.example/json/news/1?lang=" + Uri.encode(locale);

        // The task reads context, editor and id_last_news set just above.
        new GetNewsTask().execute(url);
    }

    private class GetNewsTask
            extends AsyncTask <String, Integer, List<NewMessage>>{

        @Override protected List<NewMessage> doInBackground(String... urls) {

            List<NewMessage> news = new LinkedList<NewMessage>();
            // The cast makes the product 8,640,000 a long before it is boxed.
            Long ttl = (long)3600*24*100;

            XmlLoader loader = new XmlLoader(context);
            String xml = loader.getXml(urls[0], ttl);

            try {
                // Converts JSON response into JSON obj.
                JSONObject jsonObj = Util.parseJson(xml);
                JSONArray thenews = jsonObj.getJSONArray("data");

                for (int i = 0; i < thenews.length(); i++) {
                    try {
                        // Each field is required; a missing one throws here, and only that item is
                        // logged and skipped.
                        String id = thenews.getJSONObject(i).getString("id");
                        String creation = thenews.getJSONObject(i).getString("created_at");
                        String type = thenews.getJSONObject(i).getString("type_message");
                        String title = thenews.getJSONObject(i).getString("title");
                        String message = thenews.getJSONObject(i).getString("message");
                        String follow = thenews.getJSONObject(i).getString("follow_url");
                        String target = thenews.getJSONObject(i).getString("target");
                        String other = thenews.getJSONObject(i).getString("other");

                        news.add(new NewMessage(id, creation, type, title, message, follow, target, other));
                    }
                    catch(JSONException e){
                        Utils.log_e("json", "JSON ERROR");
                        Utils.log_printStackTrace(e);
                    }
                }
                return news;

            } catch (JSONException e) {
                Utils.log_e("OtherApps", "JSONException");
                Utils.log_printStackTrace(e);

            } catch (FacebookError e) {
                Utils.log_e("OtherApps", "FacebookError");
                Utils.log_printStackTrace(e);
            }
            // Reached when parsing fails before the loop, giving an empty list, so nothing is
            // shown or saved.
            return news;
        }

        @Override protected void onPostExecute(List<NewMessage> news) {

            // Ids must be decimal integers, since parseInt throws otherwise.
            int id_max_new_readed = 0;

            for (NewMessage news_item : news){
                // The maximum covers every parsed item, including those filtered out: with stored
                // id 5 and items 6 and 7 where 7 is too old, only 6 shows but 7 is saved.
                id_max_new_readed = Math.max(Integer.parseInt(news_item.id), id_max_new_readed);

                processNew(news_item);
            }

            // Writes only when the maximum exceeds the stored id.
            if (id_max_new_readed > id_last_news){
                editor.putInt("lastReadedNew", id_max_new_readed);
                editor.commit();
            }

        }

        private void processNew(NewMessage news_item) {
            if (Integer.parseInt(news_item.id) > id_last_news && !isOldNewsItem(news_item.creation) && inTarget(news_item.target)){
                // "update" needs a newer version, "info" gets OK and Cancel, and any other type
                // gets a single OK.
                if (news_item.type.equals("update")){
                    if(isNewerVersion(news_item.other)){
                        showUpdateNewsDialog(news_item.title, news_item.message, news_item.follow);
                    }
                }else{
                    if (news_item.type.equals("info")){
                        showInfoNewsDialog(news_item.title, news_item.message, news_item.follow);
                    }else{
                        showGenericNewsDialog(news_item.title, news_item.message, news_item.follow);
                    }
                }
            }
        }

        private boolean isOldNewsItem(String creation_time) {
            try {
                // Parsed in the default time zone, so the creation date is midnight of that day.
                SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy", Locale.US);
                Date creation_date = dateformat.parse(creation_time);
                Date current_date = new Date();

                // Expiration date
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(creation_date);
                calendar.add(Calendar.DATE, 7); // +7 days
                Date expiration_date = calendar.getTime();

                // An item stays current until seven days after its creation midnight, that instant
                // included.
                if (expiration_date.compareTo(current_date) >= 0){
                    return false;
                }
            } catch (ParseException e) {
                Utils.log_printStackTrace(e);
            }
            // Also reached when the date cannot be parsed, so such items are treated as old and
            // never shown.
            return true;
        }

        private boolean inTarget(String targets) {
            StringTokenizer st = new StringTokenizer(targets,",");
            String current_app = context.getString(R.string.package_name);
            // Keeps the text after the last dot, e.g. "a.b.myapp" gives "myapp", matching the
            // target "myapp@android"; with no dot, lastIndexOf is -1 and the whole string is kept.
            current_app = current_app.substring(current_app.lastIndexOf('.')+1);

            while (st.hasMoreElements()) {
                String onetarget = (String) st.nextElement();
                // Tokens are compared exactly with no trimming, so " android" after a comma and
                // space does not match.
                if (onetarget.equals("all") || onetarget.equals("android") || onetarget.equals(current_app+"@android")){
                    return true;
                }
            }
            return false;
        }

        private boolean isNewerVersion(String version) {

            // Versions are compared as floats: "1.5" against an installed "1.4" gives true.
            Float new_version = 0.f;
            Float installed_version = 0.f;
            try {
                new_version = Float.parseFloat(version);
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                installed_version = Float.parseFloat(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                new_version = 0.f;
                installed_version = 0.f;
                Utils.log_printStackTrace(e);
            } catch (NumberFormatException nfe) {
                new_version = 0.f;
                installed_version = 0.f;
                Utils.log_printStackTrace(nfe);
            }

            if (new_version > installed_version)
                return true;

            return false;
        }
    }

    /**
     * Holds the item's JSON fields as raw strings; id, creation and other are parsed only when
     * filtering.
     */
    private class NewMessage {

        String id;
        String creation;
        String type;
        String title;
        String message;
        String follow;
        String target;
        /**
         * For "update" items this holds the version number compared with the installed one.
         */
        String other;

        public NewMessage(String id, String creation, String type, String title, String message,
                          String follow, String target, String other){
            this.id = id;
            this.creation = creation;
            this.type = type;
            this.title = title;
            this.message = message;
            this.follow = follow;
            this.target = target;
            this.other = other;
        }
    }

    private class OnClickFollow implements DialogInterface.OnClickListener {

        String follow_url;

        public OnClickFollow (String follow){
            follow_url = follow;
        }

        public void onClick(DialogInterface dialog, int which){
            Intent viewLaunch = new Intent(Intent.ACTION_VIEW);
            // With a null or empty URL the click only closes the dialog.
            if (follow_url != null && !follow_url.equals("")){
                Uri uri = Uri.parse(follow_url);
                viewLaunch.setData(uri);
                context.startActivity(viewLaunch);
            }
        }
    }
}
