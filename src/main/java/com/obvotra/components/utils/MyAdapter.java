/*
 * Spinner adapter that shows, for each position, the string and the image at the same index of two
 * parallel arrays. The closed spinner and the dropdown list use different layouts. getView and
 * getDropDownView set a shared dropdown flag before delegating to getCustomView, which reads it to
 * choose the layout.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;

/**Object of a spinner item with image and text **/
public class MyAdapter extends ArrayAdapter<String> {

    String[] strings = null;
    int[] arr_images = null;
    int textViewResourceIdlocal=-1;
    /**
     * Meaningful only during the getCustomView call that follows the setter.
     */
    boolean dropdown = false;
    LayoutInflater inflater = null;

    public MyAdapter(Context context, int textViewResourceId, String[] objects, int[] arr_img, LayoutInflater inf) {
        super(context, textViewResourceId, objects);
        strings=objects;
        arr_images=arr_img;
        inflater = inf;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        dropdown = true;
        return getCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        dropdown = false;
        return getCustomView(pos, cnvtView, prnt);
    }

    /**
     * Inflates a new view on every call without reusing convertView. Both arrays must have an
     * entry at position, and setTextSize(18) is in scaled pixels.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View mySpinner;

        if (dropdown) {
            mySpinner = inflater.inflate(R.layout.spinnerdropdownimage, parent, false); }
        else {
            mySpinner = inflater.inflate(R.layout.spinner_image, parent, false); }

        TextView main_text = (TextView) mySpinner.findViewById(R.id.company);
        main_text.setText(strings[position]);
        main_text.setTextSize(18);
        
    	ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.image);
    	left_icon.setImageResource(arr_images[position]);
    	
    	return mySpinner;
    }
}
