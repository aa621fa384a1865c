/*
 * Builds a new PreviewFragment for each pager position from the shared UserCreationsAdapter. When
 * the last page is built it asks that adapter for the next page of creations and refreshes the
 * pager once they arrive. getInstance always replaces the static instance that get() returns.
 */
package com.obvotra.components.featured;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obvotra.components.utils.Utils;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    UserCreationsAdapter creationsAdapter;

    private static ScreenSlidePagerAdapter sspa_adapter = null;

    public static ScreenSlidePagerAdapter getInstance(FragmentManager fm, UserCreationsAdapter creationsAdapter){

        sspa_adapter = new ScreenSlidePagerAdapter(fm, creationsAdapter);

        return sspa_adapter;
    }

    public static ScreenSlidePagerAdapter get(){
        return sspa_adapter;
    }

    private ScreenSlidePagerAdapter(FragmentManager fm, UserCreationsAdapter creationsAdapter) {
        super(fm);
        this.creationsAdapter = creationsAdapter;


    }

    @Override
    public Fragment getItem(int position) {

        // With 20 creations, building position 19 starts the fetch; the callback calls
        // notifyDataSetChanged, so getCount and the number of pages grow.
        if(position == getCount()-1){

            creationsAdapter.getNextPage(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        Utils.log_d("PageAdapter",position+" "+getCount());
        Creation clicked = creationsAdapter.getItem(position);
        Utils.log_d("PageAdapter", "getItem");

        return PreviewFragment.newInstance(clicked);
    }

    @Override
    public int getCount() {
        return creationsAdapter.getCount();
    }
}
