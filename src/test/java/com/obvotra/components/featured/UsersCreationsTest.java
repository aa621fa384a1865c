package com.obvotra.components.featured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lanritro.Adjust;
import com.obvotra.components.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.obvotra.components.Wait;

@RunWith(RobolectricTestRunner.class)
public class UsersCreationsTest {

    @Test
    public void gridPagesOnAndATapOpensTheSlidePages() throws Exception {
        Adjust adjust = Robolectric.buildActivity(Adjust.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(adjust).clickMenuItem(com.lanritro.R.id.user_creations);
        Intent next = shadowOf(adjust).getNextStartedActivity();
        ActivityController<UsersCreations> c = Robolectric.buildActivity(UsersCreations.class, next).setup();
        GridView gv = (GridView) c.get().findViewById(R.id.userscreations_gridview);
        Wait.until(() -> gv.getCount() >= 8); // the first page's last cell asked for the second
        ImageView thumb = (ImageView) gv.getChildAt(0).findViewById(R.id.image);
        Wait.until(() -> thumb.getDrawable().getIntrinsicWidth() == 130); // the server's md_ thumbnail
        Wait.until(() -> { // scrolled down to the end, the grid pages on
            gv.scrollListBy(gv.getHeight());
            return gv.getCount() >= 12;
        });

        // normal (a phone's default) -> large -> small -> normal -> large, remembered by the next visit
        for (int width : new int[] {195, 65, 130, 195}) {
            shadowOf(c.get()).clickMenuItem(R.id.userscreations_change_size);
            Wait.until(() -> gv.getColumnWidth() == width);
        }
        c.pause().stop().destroy();
        UsersCreations uc = Robolectric.buildActivity(UsersCreations.class, next).setup().get();
        GridView grid = (GridView) uc.findViewById(R.id.userscreations_gridview);
        assertEquals(195, grid.getColumnWidth());
        Wait.until(() -> grid.getCount() >= 4);
        assertSame(uc, grid.getChildAt(0).getContext()); // the cells are this screen's, not the closed one's

        int first = 0; // the server's own creations come first, then what was uploaded
        grid.performItemClick(grid.getChildAt(first), first, first);
        ScreenSlidePage slides = Robolectric.buildActivity(ScreenSlidePage.class, shadowOf(uc).getNextStartedActivity()).setup().get();
        Wait.until(() -> slides.viewpager.getCurrentItem() == first);
        PreviewFragment p = page(slides, first);
        assertEquals("Creation 1 by Author 1", p.title.getText().toString());
        assertEquals("Made with PhotoMontager", p.created_by.getText().toString());
        assertEquals(View.VISIBLE, p.app_icon_photomontager.getVisibility());
        assertEquals(View.GONE, p.info.getVisibility());
        p.user_creation_creation_link.performClick();
        assertEquals("http://studio.example/", shadowOf(slides).getNextStartedActivity().getDataString());

        slides.right_arrow.performClick();
        Wait.until(() -> slides.viewpager.getCurrentItem() == first + 1);
        p = page(slides, first + 1);
        assertEquals("Creation 2 by Author 2", p.title.getText().toString());
        assertEquals("Made on a rainy day", p.info.getText().toString());
        assertEquals(View.GONE, p.user_creation_creation_link.getVisibility());
        View spinner = p.getView().findViewById(R.id.usercreationpreview_progress);
        Wait.until(() -> spinner.getVisibility() == View.GONE); // the image is in
        tap(slides, slides.viewpager); // a tap on the creation hides the arrows, another shows them
        assertEquals(View.INVISIBLE, slides.right_arrow.getVisibility());
        assertEquals(View.INVISIBLE, slides.left_arrow.getVisibility());
        tap(slides, slides.viewpager);
        assertEquals(View.VISIBLE, slides.right_arrow.getVisibility());
        tap(slides, slides.right_arrow); // the video creation plays; the arrows stay
        assertEquals(View.VISIBLE, slides.right_arrow.getVisibility());
        Wait.until(() -> slides.viewpager.getCurrentItem() == first + 2);
        VideoView video = (VideoView) page(slides, first + 2).getView().findViewById(R.id.usercreationpreview_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("http://cdn.creations.example/feature/orig_503.mp4", shadowOf(video).getVideoURIString());

        slides.viewpager.beginFakeDrag(); // a swipe back
        slides.viewpager.fakeDragBy(250);
        slides.viewpager.endFakeDrag();
        Wait.until(() -> slides.viewpager.getCurrentItem() == first + 1);
        Wait.until(() -> { // at the last creation the next page comes
            slides.right_arrow.performClick();
            return slides.pageradapter.getCount() >= 12;
        });
    }

    /** A finger down and up on the middle of v, as the window hands it to the screen. */
    static void tap(ScreenSlidePage slides, View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager at rest, as a person sees it
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            slides.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PreviewFragment page(ScreenSlidePage slides, int i) {
        return (PreviewFragment) slides.pageradapter.instantiateItem(slides.viewpager, i);
    }
}
