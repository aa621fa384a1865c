/*
 * An activity that shows creations full-screen in a ViewPager, opening at the list position given
 * in the "id" extra. Both the pager adapter and the creation list come from getInstance calls, and
 * each launch builds a new pager adapter. The arrow buttons step one page back or forward. A tap
 * on the pager shows or hides the arrows. dispatchTouchEvent passes every touch through a
 * GestureDetector, which clicks the pager on single taps that miss the arrows, while the touches
 * still reach the pager for swiping.
 */
package com.obvotra.components.featured;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class ScreenSlidePage extends ActionBarActivity {

    ViewPager viewpager;
    ScreenSlidePagerAdapter pageradapter;
    ImageView left_arrow;
    ImageView right_arrow;
    Animation animationFadeIn;
    Animation animationFadeOut;
    private UserCreationsAdapter imageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpager);
        Utils.setTitleSupport(this, getString(R.string.users_creations),
                R.id.usercreationpreview_header);
        Intent intent = getIntent();
        // The "id" extra is a position in the creation list, not a creation id; the launching
        // intent must carry extras, because getExtras() returns null otherwise.
        int position = intent.getExtras().getInt("id");
        imageAdapter = UserCreationsAdapter.getInstance(this);

        pageradapter = ScreenSlidePagerAdapter.getInstance(getSupportFragmentManager(), imageAdapter);
        Utils.log_d("ScreenSlidePage","After new AdapterPage");

        viewpager = (ViewPager) findViewById(R.id.pager);
        viewpager.setAdapter(pageradapter);
        Utils.log_d("ScreenSlidePage","After set AdapterPage");
        // The pager is told the current count before setCurrentItem, so that the starting position
        // falls within the range it knows.
        pageradapter.notifyDataSetChanged();
        Utils.log_d("ScreenSlidePage", "After notifyDataSetChanged");

        viewpager.setCurrentItem(position);
        Utils.log_d("ScreenSlidePage","After setCurrentItem");


        left_arrow = (ImageView) findViewById(R.id.left_arrow);
        right_arrow = (ImageView) findViewById(R.id.right_arrow);

        left_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = viewpager.getCurrentItem();
                // Page 0 has no page before it, so the left arrow does nothing there.
                if(position != 0){
                    position--;
                    viewpager.setCurrentItem(position);
                }
            }
        });

        right_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = viewpager.getCurrentItem();
                // There is no upper check: ViewPager clamps an index past the last page to the
                // last page, and building the last page already asks for more creations.
                position++;
                viewpager.setCurrentItem(position);
            }
        });

        // Each arrow toggles on its own between visible and invisible, sliding out or fading in.
        // dispatchTouchEvent clicks the pager on a tap.
        viewpager.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // left arrow
                if (left_arrow.getVisibility() == View.VISIBLE) {
                    // makeOutAnimation with true slides the arrow out to the right; the visibility
                    // changes at once while the animation plays on.
                    Animation fadeOut = AnimationUtils.makeOutAnimation(getBaseContext(),true);
                    left_arrow.startAnimation(fadeOut);
                    left_arrow.setVisibility(View.INVISIBLE);
                }
                else {
                    Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(),
                            android.R.anim.fade_in);
                    left_arrow.startAnimation(fadeIn);
                    left_arrow.setVisibility(View.VISIBLE);
                }

                // right arrow
                if (right_arrow.getVisibility() == View.VISIBLE) {
                    Animation fadeOut = AnimationUtils.makeOutAnimation(getBaseContext(),true);
                    right_arrow.startAnimation(fadeOut);
                    right_arrow.setVisibility(View.INVISIBLE);
                }
                else {
                    Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(),
                            android.R.anim.fade_in);
                    right_arrow.startAnimation(fadeIn);
                    right_arrow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Created on the first touch and kept for the life of the activity.
     */
    private GestureDetector taps;

    /**
     * The pager and its pages keep touches for paging and zoom and never click it, so a tap that
     * lands on the pager, and on no arrow, clicks it here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (taps == null)
            taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning false and calling super in dispatchTouchEvent means the detector
                    // only watches the touch; the pager still gets every event for swiping and
                    // zoom.
                    if (on(viewpager, e) && !on(left_arrow, e) && !on(right_arrow, e))
                        viewpager.performClick();
                    return false;
                }
            });
        // The detector's result is ignored, so every event goes on to normal dispatch.
        taps.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Compares the event's window-level coordinates with the view's visible area in global
     * coordinates; a view that is not shown, or has no visible area, never matches.
     */
    private static boolean on(View v, MotionEvent e) {
        Rect r = new Rect();
        return v.isShown() && v.getGlobalVisibleRect(r) && r.contains((int) e.getX(), (int) e.getY());
    }
}
