/*
 * Counts app launches in the default shared preferences and decides when to offer a rating dialog.
 * increase_counter raises "launch_count", and app_launched reads it, records the first-launch time
 * and shows the dialog either on exactly the hundredth launch or, unless "dontshowagain" is set,
 * once at least 20 launches and 10 days have passed. app_launched also stores the title and
 * package name that showRateDialog later puts into its texts and market link, so calling
 * showRateDialog first shows the placeholder values.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 10;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 20;//Min number of launches

    /**
     * Replaced on each app_launched call and read by showRateDialog's title, text and first
     * button.
     */
    private String app_title = "TEST_TITLE";
    private String package_name = "TEST_NAME";


    public static void increase_counter(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // A missing key reads as 0, so the first call stores 1.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        Utils.log_i("apprate", "launch count " + launch_count);
        editor.putLong("launch_count", launch_count);

        editor.commit();
    }

    public void app_launched(Context mContext, String app_title, String package_name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        this.app_title = app_title;
        this.package_name = package_name;

        SharedPreferences.Editor editor = prefs.edit();

        // Read launch counter
        long launch_count = prefs.getLong("launch_count", 0);

        // Exactly 100 shows the dialog even when "dontshowagain" is set; 99 or 101 fall through to
        // the normal rule.
        if (launch_count == 100) {
            showRateDialog(mContext, editor);
        }

        if (!prefs.getBoolean("dontshowagain", false)) {
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

            // Wait at least n days before opening
            if (date_firstLaunch == 0) {
                // The first call with no stored time records now, so the 10-day wait counts from
                // this launch.
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // The hundredth launch has already shown it above.
            if (launch_count >= LAUNCHES_UNTIL_PROMPT && launch_count != 100) {
                // The delay is 10 * 86,400,000 = 864,000,000 ms, which fits in an int. With 25
                // launches, a launch at first-launch + 5 days shows nothing, and a later one past
                // 10 days shows the dialog, again on every launch until "No thanks" is chosen.
                if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    showRateDialog(mContext, editor);
                }
            }
            // Persists the first-launch time; the same editor is handed to the dialog for its "No
            // thanks" button.
            editor.commit();
        }
    }

    public void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(mContext.getString(R.string.rate_verb) + " " + app_title + "!");

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView tv = new TextView(mContext);
        tv.setText(mContext.getString(R.string.rate1) + " " + app_title + " " + mContext.getString(R.string.rate2));

        // Width and padding are raw pixel values, not density-scaled.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText(mContext.getString(R.string.rate_verb) + " " + app_title);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The market URI names the app by its package_name. NEW_TASK lets this start
                // from a non-Activity context.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        // Remind later stores nothing, so the next launch that qualifies shows the dialog again.
        b2.setText(R.string.remind_later);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(R.string.no_thanks);
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The editor may be null when the dialog is opened directly; then this button only
                // closes the dialog.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
