/*
 * Opens the creation preview for two entries of the server's first feed page, a still picture and
 * a video. The find helper picks an entry by id, and open copies eight of its fields into intent
 * extras, which is all the preview screen receives. For the still, the test waits for the
 * full-size picture and the spinner to go, then checks the texts, the app icon, the hidden
 * creation link and the play link. For the video, it checks the player's address and that a tap on
 * the preview pauses and shows the play button.
 */
package com.obvotra.components.featured;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.R;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class UserCreationPreviewTest {

    @Test
    public void showsTheCreationItIsGivenAndPlaysAVideo() throws Exception {
        // Reads the whole of page 1 as one string, since the \A delimiter matches only at the
        // start of input, and parses it as a JSON array.
        JSONArray feed = new JSONArray(new Scanner(new URL("http://assets.example/creations.json?page=1").openStream()).useDelimiter("\\A").next());
        UserCreationPreview still = open(find(feed, "502"));
        ImageView image = (ImageView) still.findViewById(R.id.usercreation_imageview);
        // The picture loads in the background, so the test waits until the image view holds a
        // bitmap.
        Wait.until(() -> image.getDrawable() instanceof BitmapDrawable);
        // A width of 640 shows the full-size picture was loaded and not a thumbnail.
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // the server's orig_502.jpg
        Wait.until(() -> still.findViewById(R.id.usercreationpreview_progress).getVisibility() == View.GONE);
        assertEquals("Creation 2 by Author 2", text(still, R.id.usercreationpreview_creationtitle));
        assertEquals("Made with SuperBanner", text(still, R.id.usercreationpreview_createdby));
        assertEquals(View.VISIBLE, still.findViewById(R.id.usercreation_icon_superbanner).getVisibility());
        assertEquals("Made on a rainy day", text(still, R.id.usercreationpreview_creationinfo));
        // This entry has no creation link, so that view is GONE.
        assertEquals(View.GONE, still.findViewById(R.id.usercreation_creationlink).getVisibility());
        // The play link opens the store page of the app the creation was made with.
        still.findViewById(R.id.usercreationpreview_created_playlink).performClick();
        assertEquals("market://details?id=com.superbanner", shadowOf(still).getNextStartedActivity().getDataString());

        UserCreationPreview video = open(find(feed, "503"));
        VideoView player = (VideoView) video.findViewById(R.id.usercreationpreview_video);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The video entry plays from an address built from its id and extension.
        assertEquals("http://cdn.creations-app.example/feature/orig_503.mp4", shadowOf(player).getVideoURIString());
        video.findViewById(R.id.usercreation_preview_box).performClick(); // a tap pauses
        // After the tap, the play button is visible again.
        assertEquals(View.VISIBLE, video.findViewById(R.id.usercreationpreview_play).getVisibility());
    }

    /**
     * The loop has no bound: with no match, getJSONObject throws a JSONException once i runs past
     * the end of the array.
     */
    static JSONObject find(JSONArray feed, String id) throws Exception {
        for (int i = 0; ; i++)
            if (feed.getJSONObject(i).getString("id").equals(id)) return feed.getJSONObject(i);
    }

    /**
     * getString throws if any of the eight keys is missing from the entry, so every entry opened
     * needs all of them.
     */
    static UserCreationPreview open(JSONObject creation) throws Exception {
        Intent i = new Intent();
        for (String k : new String[] {"id", "title", "author", "other", "app", "link", "ext", "url"})
            i.putExtra(k, creation.getString(k));
        return Robolectric.buildActivity(UserCreationPreview.class, i).setup().get();
    }

    static String text(UserCreationPreview a, int id) {
        // Reads a text view of the screen by id as a plain string.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
