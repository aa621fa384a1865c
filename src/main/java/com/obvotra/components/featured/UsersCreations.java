/*
 * Activity that shows the creations grid and lets the user cycle the thumbnail size from the
 * options menu, storing the choice in shared preferences. onCreate reads the size or sets its
 * default, binds the shared adapter, sets the column width, and requests the first page. The left
 * padding is computed once layout has run, so the columns sit centered. A tap opens
 * ScreenSlidePage with the tapped position. A size change updates the adapter, the column width
 * and the padding, then requests a page again. onDestroy resets the shared adapter's list and
 * paging.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obvotra.components.R;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

public class UsersCreations extends ActionBarActivity {

    private UserCreationsAdapter creations_adapter;

    private int thumbSize;

    protected static final int THUMBSIZE_NOT_DEFINED = -1;
    protected static final int THUMBSIZE_SMALL = 0;
    protected static final int THUMBSIZE_NORMAL = 1;
    protected static final int THUMBSIZE_LARGE = 2;

    private GridView gv;

    /**
     * The view's width is not known in onCreate, so the padding is set on the first global layout
     * pass. The listener then removes itself, using the older method name below Jelly Bean.
     */
    private void setListLeftPadding (final int view_resource){
        final View myView = findViewById(view_resource);
        final ViewTreeObserver vto = myView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                gv.setPadding(leftRealPadding(view_resource), 0, 0,0);
                if(Constants.SDK < Build.VERSION_CODES.JELLY_BEAN) {
                    if (vto.isAlive())
                        vto.removeGlobalOnLayoutListener(this);
                } else {
                    if(vto.isAlive())
                        vto.removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Returns half of the width left over after the largest number of whole columns. For example,
     * a width of 1000 px with 390 px columns gives 1000 % 390 = 220, so the padding is 110.
     */
    public int leftRealPadding(int view_resource) {

        int dw = findViewById(view_resource).getWidth();

        return (dw % (Utils.dpToPixels(this, (thumbSize+1)*65)))/2;
    }

    @Override
    protected void onDestroy() {
        // The adapter outlives this activity, so emptying it here makes the next opening start
        // from page 1. Pages still loading are then dropped by the adapter's list check.
        creations_adapter.cleanAdapter();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_creations_grids);

        Utils.setTitleSupport(this, getString(R.string.users_creations), 0);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Same key and default rule as the adapter's constructor, so the grid's column width
        // matches the adapter's frame size.
        thumbSize = prefs.getInt("thumbSize_UserCreations", THUMBSIZE_NOT_DEFINED);

        //if the thumb is not defined, we try 1 by default, and then two on tablets
        if(thumbSize == THUMBSIZE_NOT_DEFINED) {
            SharedPreferences.Editor editor = prefs.edit();
            if(Utils.isTablet(this))
                thumbSize = THUMBSIZE_LARGE;
            else
                thumbSize = THUMBSIZE_NORMAL;
            editor.putInt("thumbSize_UserCreations", thumbSize);
            editor.commit();
        }

        // Passing this activity makes the adapter inflate rows with it and post updates through
        // its runOnUiThread.
        creations_adapter = UserCreationsAdapter.getInstance(this);
        gv = (GridView) findViewById(R.id.userscreations_gridview);
        // With AUTO_FIT and NO_STRETCH, columns keep exactly the frame width, and the leftover
        // width is split by the padding set next.
        gv.setColumnWidth(Utils.dpToPixels(this, (thumbSize+1)*65));
        gv.setNumColumns(GridView.AUTO_FIT);
        gv.setStretchMode(GridView.NO_STRETCH);

        setListLeftPadding(R.id.userscreations_layout);

        gv.setAdapter(creations_adapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), ScreenSlidePage.class);
                // The position is an index into the adapter's shared list.
                i.putExtra("id", position);
                startActivity(i);
            }
        });


        // Needed because the adapter only asks for more pages once it has items to draw.
        getFirstPage();
    }

    /**
     * Inflates the options menu with the thumbnail size action
     * @param menu – menu to fill
     * @return true so the menu is shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.userscreations_menu, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.userscreations_change_size), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * This function handles the menu option selected by the user
     * @param item – MenuItem selected by the user
     * @return the result of the superclass handler
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    		final int itemId = item.getItemId();
    		if (itemId == R.id.userscreations_change_size) {
                 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                 SharedPreferences.Editor editor = prefs.edit();

                 // Cycles SMALL to NORMAL to LARGE and back to SMALL; any other stored value falls
                 // back to SMALL.
                 if (thumbSize == THUMBSIZE_SMALL) {
                     editor.putInt("thumbSize_UserCreations", THUMBSIZE_NORMAL);
                     thumbSize = THUMBSIZE_NORMAL;
                 } else if (thumbSize == THUMBSIZE_NORMAL) {
                     editor.putInt("thumbSize_UserCreations", THUMBSIZE_LARGE);
                     thumbSize = THUMBSIZE_LARGE;
                 } else if (thumbSize == THUMBSIZE_LARGE) {
                     editor.putInt("thumbSize_UserCreations", THUMBSIZE_SMALL);
                     thumbSize = THUMBSIZE_SMALL;
                 } else{
                     editor.putInt("thumbSize_UserCreations", THUMBSIZE_SMALL);
                     thumbSize = THUMBSIZE_SMALL;
                 }

                 editor.commit();
                 this.creations_adapter.setThumbsize(thumbSize);
                 gv.setColumnWidth(Utils.dpToPixels(this, (thumbSize+1)*65));
                 // Padding is recomputed because the column width changed, which changes the
                 // leftover width.
                 this.setListLeftPadding(R.id.userscreations_layout);
                 this.getFirstPage();
    		}

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebinds the shared instance to the grid and notifies both the grid and the pager adapter.
     * The list itself is not emptied here.
     */
    private void clearAdapter() {
        creations_adapter = UserCreationsAdapter.getInstance(UsersCreations.this);
        gv.setAdapter(creations_adapter);
        creations_adapter.notifyDataSetChanged();
        if(ScreenSlidePagerAdapter.get() != null)
            ScreenSlidePagerAdapter.get().notifyDataSetChanged();

    }

    public synchronized void getFirstPage() {

        clearAdapter();

        // Requests whatever page the adapter's counter points to next, using the no-callback form.
        creations_adapter.getNextPage();
    }

}
