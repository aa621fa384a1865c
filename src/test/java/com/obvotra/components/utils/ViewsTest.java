/*
 * Tests small view utilities: RoundedThumb clipping its corners, MyAdapter rows,
 * PreviewOnClickListener playing an audio preview, and AnimationsContainer's frame sequence on an
 * ImageView. The rounded thumb is checked by drawing into a bitmap. The preview uses the shadow
 * media player with a registered 1000 ms source. Timing in the frame and preview tests comes from
 * advancing the main looper with idle and idleFor.
 */
package com.obvotra.components.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns the resource id the drawable was created from, so assertions compare ids instead of
     * images.
     */
    static int res(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void roundedThumbCutsTheCorners() {
        RoundedThumb thumb = new RoundedThumb(a); // a plain container, with no background
        View photo = new View(a);
        photo.setBackgroundColor(Color.RED);
        thumb.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout grid = new FrameLayout(a);
        grid.addView(thumb, new FrameLayout.LayoutParams(100, 100));
        // An exact 100x100 measure and layout have to come before draw, otherwise the thumb would
        // draw at zero size.
        grid.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 100, 100);
        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(shot));
        // The corner pixel (1,1) must be clipped to transparent, while the top edge's middle
        // (50,0) and the centre keep the photo's red.
        assertEquals(Color.TRANSPARENT, shot.getPixel(1, 1));
        assertEquals(Color.RED, shot.getPixel(50, 0));
        assertEquals(Color.RED, shot.getPixel(50, 50));
    }

    @Test
    public void myAdapterRowsShowNameAndIcon() {
        MyAdapter adapter = new MyAdapter(a, R.layout.spinner_image, new String[] {"Lanritro", "PhotoFacer"},
                new int[] {R.drawable.icon_ptl, R.drawable.icon_pf}, a.getLayoutInflater());
        LinearLayout parent = new LinearLayout(a);
        // Both the plain row and the drop-down row for position 1 must show the same name and
        // icon.
        for (View row : new View[] {adapter.getView(1, null, parent), adapter.getDropDownView(1, null, parent)}) {
            assertEquals("PhotoFacer", ((TextView) row.findViewById(R.id.company)).getText().toString());
            assertEquals(R.drawable.icon_pf, res((ImageView) row.findViewById(R.id.image)));
        }
    }

    @Test
    public void previewPlaysOnClickAndAgainWhenOver() {
        String preview = "http://cdn.vendor.example/previews/loop.mp3";
        // The source is registered with a duration of 1000 ms and a preparation delay of 0, so
        // playback starts as soon as the posted work runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the click listener makes when it is constructed,
        // so player[0] is already set on the next lines.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        View button = new View(a);
        button.setOnClickListener(new PreviewOnClickListener(preview));
        assertFalse(player[0].isPlaying());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player[0].isPlaying());
        // 1100 ms passes the 1000 ms duration, so completion fires and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(player[0].isPlaying());
        // A second click must restart playback right away, without idling.
        button.performClick();
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void frameAnimationCyclesUntilStopped() {
        ImageView view = new ImageView(a);
        a.setContentView(view);
        AnimationsContainer.FramesSequenceAnimation anim = AnimationsContainer.getInstance().createProgressDialogAnim(view);
        // The first frame is set as soon as the animation is created, before start.
        assertEquals(R.drawable.lanritro_icon, res(view));
        anim.start();
        // Three frames, then a wrap back to the first, with the looper advanced 66 ms between each
        // check.
        int[] expected = {R.drawable.lanritro_icon, R.drawable.photofacer_icon, R.drawable.superphoto_icon, R.drawable.lanritro_icon};
        for (int frame : expected) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(frame, res(view));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
        }
        // The last 66 ms step moved the view to the second frame; after stop, 300 ms more must
        // leave it there.
        anim.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.photofacer_icon, res(view));
    }
}
