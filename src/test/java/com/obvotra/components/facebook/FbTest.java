/*
 * Walks the add-photo flow from the adjust screen into Facebook and through the friend, album and
 * photo pickers, down to the photo landing on the canvas. Each picker is started for a result, and
 * Robolectric only records those starts, so next builds the started activity from the recorded
 * intent and back delivers the finished activity's result to its starter. Loading is asynchronous,
 * so Wait.until polls for pictures, toasts and finishing screens. Pictures are recognised by
 * colour, since the server paints each graph object's picture in one hue derived from its id,
 * which assertColor recomputes.
 */
package com.obvotra.components.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanritro.Adjust;
import com.lanritro.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.obvotra.components.Wait;
import com.lanritro.Person;

/** Add > Photo > Facebook, against the Facebook SDK stand-in and the stand-in graph.facebook.com. */
@RunWith(RobolectricTestRunner.class)
public class FbTest {

    /**
     * Own albums: log in, open the user's albums, pick the third photo of the second album, then
     * pass the results back from albums to Fb to Adjust.
     */
    @Test
    public void myAlbumsPhotoLandsOnTheCanvas() {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().visible().get();
        Fb fb = openFb(adjust);
        fb.findViewById(R.id.login).performClick();
        fb.findViewById(R.id.userButton).performClick();
        FbChooseAlbum albums = next(fb, FbChooseAlbum.class);
        AbsListView list = (AbsListView) albums.findViewById(R.id.ListView01);
        assertEquals(2, list.getAdapter().getCount());
        // The second album's row must show its title and its cover photo's colour.
        assertRow(list, 1, "Stub's friends", "100001021"); // the album's cover photo
        tap(list, 1);
        FbChoosePhoto photos = pick(albums, 2);
        // Results go back in reverse order of the starts: photos were already delivered to albums
        // inside pick, then albums to Fb, then Fb to Adjust.
        back(fb, albums);
        back(adjust, fb);
        assertLayer(adjust, photos, "100001023");
    }

    /**
     * Friends' albums: the second friend's first album and its first photo, passed back through
     * friends, Fb and Adjust.
     */
    @Test
    public void friendsAlbumsPhotoLandsOnTheCanvas() {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().visible().get();
        Fb fb = openFb(adjust);
        fb.findViewById(R.id.login).performClick();
        fb.findViewById(R.id.requestButton).performClick();
        FbChooseFriend friends = next(fb, FbChooseFriend.class);
        AbsListView list = (AbsListView) friends.findViewById(R.id.ListView01);
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 1, "Ben Friend", "100003"); // the friend's picture
        tap(list, 1);
        FbChooseAlbum albums = next(friends, FbChooseAlbum.class);
        list = (AbsListView) albums.findViewById(R.id.ListView01);
        assertRow(list, 0, "Ben's holidays", "100003011");
        tap(list, 0);
        // The photo picked is the one also used as the album's cover, which is why the same id
        // comes back.
        FbChoosePhoto photos = pick(albums, 0);
        back(friends, albums);
        back(fb, friends);
        back(adjust, fb);
        assertLayer(adjust, photos, "100003011");
    }

    /**
     * The first friend's second album holds a photo whose picture download fails.
     */
    @Test
    public void aDeletedPhotoTellsThePersonAndAddsNoLayer() {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().visible().get();
        Fb fb = openFb(adjust);
        fb.findViewById(R.id.login).performClick();
        fb.findViewById(R.id.requestButton).performClick();
        FbChooseFriend friends = next(fb, FbChooseFriend.class);
        tap((AbsListView) friends.findViewById(R.id.ListView01), 0);
        FbChooseAlbum albums = next(friends, FbChooseAlbum.class);
        tap((AbsListView) albums.findViewById(R.id.ListView01), 1);
        FbChoosePhoto photos = pick(albums, 2); // its picture answers a Graph error
        // The error toast is posted after the failed download, so the test waits for it.
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(adjust.getString(R.string.select_error), ShadowToast.getTextOfLatestToast());
        // The photo screen reports RESULT_CANCELED, and the canvas keeps no layers.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photos).getResultCode());
        assertFalse(albums.isFinishing()); // the album stays open for another photo
        assertEquals(0, adjust.images.size());
    }

    @Test
    public void loggedOutTheButtonsAreHiddenAndLoggingInShowsThem() {
        // A Fb screen created and destroyed before any login checks that a destroyed screen's
        // buttons are not updated when the login state changes.
        Fb closed = Robolectric.buildActivity(Fb.class).setup().pause().stop().destroy().get();
        Fb fb = openFb(Robolectric.buildActivity(Adjust.class).setup().visible().get());
        TextView login = (TextView) fb.findViewById(R.id.login);
        assertButtons(fb, View.INVISIBLE, "Log in");
        login.performClick();
        assertButtons(fb, View.VISIBLE, "Log out");
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.userButton).getVisibility()); // a closed screen is not told
        // the session is kept for the next time Facebook is opened, until logging out
        assertButtons(Robolectric.buildActivity(Fb.class).setup().get(), View.VISIBLE, "Log out");
        // A second click on the same button logs out, and both the open screen and a new one go
        // back to the logged-out state.
        login.performClick();
        assertButtons(fb, View.INVISIBLE, "Log in");
        assertButtons(Robolectric.buildActivity(Fb.class).setup().get(), View.INVISIBLE, "Log in");
    }

    /**
     * Both user buttons share one visibility, and the login button's label tells the state.
     */
    static void assertButtons(Fb fb, int visibility, String login) {
        assertEquals(visibility, fb.findViewById(R.id.userButton).getVisibility());
        assertEquals(visibility, fb.findViewById(R.id.requestButton).getVisibility());
        assertEquals(login, ((TextView) fb.findViewById(R.id.login)).getText().toString());
    }

    /**
     * Idling first lets the adjust screen finish its start-up work before the add button is
     * clicked.
     */
    static Fb openFb(Adjust adjust) {
        idle();
        adjust.findViewById(R.id.add).performClick();
        // The first item of the add dialog opens a second dialog that holds the Facebook button.
        AlertDialog add = Person.addDialog();
        shadowOf(add).clickOnItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.facebook).performClick();
        return next(adjust, Fb.class);
    }

    /** Opens the album's photo grid, taps photo i and waits for the download; hands it to the album list. */
    static FbChoosePhoto pick(FbChooseAlbum albums, int i) {
        // The grid must hold exactly three photos; the photo screen finishes only once its
        // download is done.
        FbChoosePhoto photos = next(albums, FbChoosePhoto.class);
        AbsListView grid = (AbsListView) photos.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        tap(grid, i);
        Wait.until(() -> photos.isFinishing());
        // Delivers the photo screen's result to the album list before returning, so callers only
        // pass results further back.
        back(albums, photos);
        return photos;
    }

    /** Waits for the activity `from` starts for a result and brings it up. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // A one-element array lets the polling lambda keep the start it found.
        IntentForResult[] started = new IntentForResult[1];
        // Polls because the start may come after background work; each call takes the next
        // recorded start-for-result off the queue.
        Wait.until(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        assertEquals(c.getName(), started[0].intent.getComponent().getClassName());
        // The activity is built from the same intent so its extras arrive, and it is made visible
        // so its lists lay out rows.
        return Robolectric.buildActivity(c, started[0].intent).setup().visible().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void back(Activity to, Activity done) {
        // The result is only delivered once the finished activity has called finish.
        assertTrue(done.isFinishing());
        // The started intent is passed with the result so Robolectric can match it to the request
        // its starter made.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static void tap(AbsListView list, int i) {
        // Position and id are both i, and the row is taken as child i, which holds only while the
        // list is unscrolled.
        list.performItemClick(list.getChildAt(i), i, i);
    }

    static void assertRow(AbsListView list, int i, String text, String pictureOf) {
        View row = list.getChildAt(i);
        assertEquals(text, ((TextView) row.findViewById(R.id.text)).getText().toString());
        ImageView image = (ImageView) row.findViewById(R.id.image);
        // Row pictures load in the background, so the test waits for a drawable before sampling
        // pixel (5, 5).
        Wait.until(() -> image.getDrawable() != null);
        assertColor(pictureOf, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
    }

    /** The photo downloaded is the last layer on the canvas, with the served picture's pixels. */
    static void assertLayer(Adjust adjust, FbChoosePhoto photos, String photo) {
        // Exactly one layer must exist, and its path must equal the chosenPhoto extra the photo
        // screen returned.
        assertEquals(1, adjust.images.size());
        assertEquals(shadowOf(photos).getResultIntent().getStringExtra("chosenPhoto"), adjust.images.get(0).photoPath);
        assertColor(photo, adjust.images.get(0).bmp_scaled.getPixel(10, 10));
    }

    /** The stand-in server paints graph object `id`'s picture in one colour made from the id. */
    static void assertColor(String id, int pixel) {
        // The hue is the low 16 bits of the hash of "fb" followed by the id, divided by 65536 so
        // it falls in [0, 1), with saturation 0.55 and brightness 0.9.
        int c = java.awt.Color.getHSBColor((("fb" + id).hashCode() & 0xffff) / 65536f, 0.55f, 0.9f).getRGB();
        // Each channel may differ from the computed colour by up to 6.
        assertEquals(Color.red(c), Color.red(pixel), 6);
        assertEquals(Color.green(c), Color.green(pixel), 6);
        assertEquals(Color.blue(c), Color.blue(pixel), 6);
    }

    static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
