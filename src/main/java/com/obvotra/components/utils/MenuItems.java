/*
 * Static helpers behind options-menu actions, with no state kept between calls. They open a
 * per-app page chosen by package-name prefix and compose a feedback email whose subject carries
 * the app version and device details. They also clear the file, bitmap and mask caches and hand a
 * URI to a companion app. sendTo and sendToFromWeb try the full package first, then the free one,
 * each subject to a minimum version. If neither qualifies they show a dialog offering the store
 * page of the free package.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;

/**
 * Object with basic functionalities from the options menu
 */
public class MenuItems {

    /** Launches the like-us page for this app **/
    public static void likeUs(Activity activity) {
        // The package name comes from a string resource, not from context.getPackageName().
        String gPlusLink = getLikeUsUrl(activity.getString(R.string.package_name));

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gPlusLink));
        activity.startActivity(browserIntent);
    }

    /**
     * Prefixes are tested in order and the first match wins; for example "com.superphotofull"
     * starts with "com.superphoto" and gets that app's link. Any unmatched name falls back to the
     * generic site.
     */
    protected static String getLikeUsUrl(String package_name) {
        String gPlusLink;

        if (package_name.startsWith("com.photomontager")) {
            gPlusLink = Constants.LikeUsPhotoMontagerLink;
        } else if (package_name.startsWith("com.superphoto")) {
            gPlusLink = Constants.LikeUsSuperPhotoLink;
        } else if (package_name.startsWith("com.photofacer")) {
            gPlusLink = Constants.LikeUsPhotoFacerLink;
        } else if (package_name.startsWith("com.superbanner")) {
            gPlusLink = Constants.LikeUsSuperBannerLink;
        } else if (package_name.startsWith("com.obvotra.pixanimator")) {
            gPlusLink = Constants.LikeUsPixAnimatorLink;
        } else if (package_name.startsWith("com.lanritro")) {
            gPlusLink = Constants.LikeUsLanritroLink;
        } else {
            gPlusLink = "http://www.vendor.example/";
        }

        return gPlusLink;
    }


    /**Launches email for sending feedback **/
    public static void feedback(Context context, String string_feedback, String string_app_name,
                                String string_send_feedback) {

        Intent intent=new Intent(Intent.ACTION_SEND);
        String feedback = "feedback@vendor.example";

        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { feedback});

        // Remains "0" in the subject if the package lookup fails.
        String versionName = "0";
        try {
            PackageInfo pinfo;
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionName =  pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log_e("Main","package info problem");
        }

        // Produces "<feedback> <app name> V<versionName> (Android <release> - <manufacturer>
        // <model>)".
        String subject =  string_feedback + " " + string_app_name + " V" + versionName + " (Android " + android.os.Build.VERSION.RELEASE + " - " + android.os.Build.MANUFACTURER+" "+ android.os.Build.MODEL + ")";

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT,  "");
        // A chooser titled with string_send_feedback lets the user pick which app sends the
        // message.
        context.startActivity(Intent.createChooser(intent, string_send_feedback));
    }


    /**Clear the file cache **/
    public static void clearCache(Activity activity, String string_cache_cleared) {
        // Clears the file cache, then the in-memory bitmap cache, then the bitmap cache files, and
        // finally resets and saves the mask list.
        FileCache fc = FileCache.getInstance(activity);
        fc.clear(activity);
        BitmapHelper bh = BitmapHelper.getInstance();
        bh.clearCache();
        bh.deleteAllCachedFiles(activity);
        Masks.getInstance(activity).clearMasksCache();
        Toast.makeText(activity, string_cache_cleared, Toast.LENGTH_SHORT).show();
    }

    public static void sendToSuperPhoto(Activity activity, Uri imageUri) {
        sendTo(activity, imageUri, "SuperPhoto",
                "com.superphotofull", "com.superphoto", "image/jpeg", Constants.SUPERPHOTO_VC_RECEIVEPHOTO);
    }

    public static void sendToSuperBanner(Activity activity, Uri imageUri) {
        sendTo(activity, imageUri, "SuperBanner",
                "com.superbannerfull", "com.superbanner", "image/jpeg", Constants.SUPERBANNER_VC_RECEIVEPHOTO);
    }

    public static void sendToPixanimator(Activity activity, Uri uri){
        // This app has no full variant, so package_full is null and only the free package is
        // checked.
        sendTo(activity, uri, "PixAnimator", null, "com.obvotra.pixanimator", "video/mpeg4", Constants.PIXANIMATOR_VC_RECEIVEPHOTO);
    }

    public static void sendToPhotoMontager(Activity activity, Uri uri){
        sendTo(activity, uri, "PhotoMontager", "com.photomontagerfull", "com.photomontager", "image/jpeg", Constants.PHOTOMONTAGER_VC_RECEIVEPHOTO);
    }

    /**Send file to desired app **/
    public static void sendTo(Activity activity, Uri uri, String appname, String package_full, String package_free, String mime_type, int version) {

        // A version of 0 skips the version check. Example: version 5 with an installed versionCode
        // of 4 counts as not installed, so control falls through to the free package or the
        // dialog.
        if (package_full != null && isAppInstalled(activity, package_full, version)) {
            launchApplication(activity, package_full, uri, mime_type);
        } else if (isAppInstalled(activity, package_free, version)) {
            launchApplication(activity, package_free, uri, mime_type);
        } else {
            showDialog(activity, Constants.GoogleAppMarketDetails + package_free, appname);
        }
    }

    /**Send file to desired app **/
    public static void sendToFromWeb(Activity activity, Uri uri, String appname, String package_full, String package_free, String mime_type, int version) {

        if (package_full != null && isAppInstalled(activity, package_full, version)) {
            launchApplicationFromWeb(activity, package_full, uri, mime_type);
        } else if (isAppInstalled(activity, package_free, version)) {
            launchApplicationFromWeb(activity, package_free, uri, mime_type);
        } else {
            showDialog(activity, Constants.GoogleAppMarketDetails + package_free, appname);
        }
    }

    /**
     * The positive button is labelled with Constants.ManufacturerGoogle and opens marketUrl with
     * ACTION_VIEW. The negative button has a null listener, so it only closes the dialog.
     */
    private static void showDialog(final Activity a, final String marketUrl, String appname) {
        int need_to_install = R.string.need_to_install;
        int need_to_install2 = R.string.need_to_install2;
        int app_not_installed = R.string.app_not_installed;
        int no_thanks = R.string.no_thanks;
        String manufacturer = Constants.ManufacturerGoogle;

        AlertDialog.Builder dialog = null;
        dialog = new AlertDialog.Builder(a);
        dialog.setTitle(a.getString(app_not_installed));
        dialog.setMessage(a.getString(need_to_install) + " " + appname + ", " + a.getString(need_to_install2));
        dialog.setPositiveButton(manufacturer, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent viewLaunch = new Intent(android.content.Intent.ACTION_VIEW);
                int not_found = R.string.play_not_found;
                // Picks the alternate not-found message when Utils.isAmazon() returns true.
                if (Utils.isAmazon())
                    not_found = R.string.amazon_not_found;
                // With a null or empty URL the positive button only closes the dialog.
                if (marketUrl != null && !marketUrl.equals("")) {
                    Uri uri = Uri.parse(marketUrl);
                    viewLaunch.setData(uri);
                    try {
                        a.startActivity(viewLaunch);
                    }catch (ActivityNotFoundException e){
                        Utils.log_e("otherapp", a.getString(not_found));
                        Toast.makeText(a, a.getString(not_found), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.setNegativeButton(a.getString(no_thanks), null);
        AlertDialog installDialog = dialog.create();
        installDialog.show();

    }

    private static boolean isAppInstalled(Context c, String package_name) {
        PackageManager pm = c.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns false when the package is missing, or when version is non-zero and the installed
     * versionCode is lower.
     */
    private static boolean isAppInstalled(Context c, String package_name, int version) {
        PackageManager packageManager = c.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo pi = packageManager.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
            if (version !=0 && pi.versionCode < version) {
                return false;
            }
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /** Open the uri with any app that can view it **/
    public static void launchApplicationFromWeb(Activity a, String package_name, Uri uri, String mime_type) {
        // Uses ACTION_VIEW with only the data URI, so the system picks any app that handles it.
        Intent appLaunch = new Intent(android.content.Intent.ACTION_VIEW);
        appLaunch.setData(uri);
        a.startActivity(appLaunch);
    }

    /** Send file to desired app **/
    public static void launchApplication (Activity a, String package_name, Uri uri, String mime_type) {
        // ACTION_SEND with the URI as EXTRA_STREAM. setPackage limits delivery to that one
        // package, so startActivity throws ActivityNotFoundException if that package cannot
        // receive the send.
        Intent appLaunch=new Intent(android.content.Intent.ACTION_SEND);
        appLaunch.putExtra(Intent.EXTRA_STREAM, uri);
        appLaunch.setType(mime_type);
        appLaunch.setPackage(package_name);
        a.startActivity(appLaunch);
    }

}
