/*
 * Shows a title-less dialog with one radio button per entry of Constants.serversList. On OK it
 * stores the picked entry in the static Constants.ServerPage, then runs the callback given at
 * construction. The list is built in the constructor after the layout is set, because it looks up
 * views inside that layout.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.obvotra.components.R;

public class ServerDialog extends Dialog {

	RadioGroup rg = null;
	ScrollView scroll = null;
	Runnable run = null;
	
	public ServerDialog(Activity a, Runnable r) {
		super(a);
		
		run = r;
		
		// requestFeature must come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.serverdialog);
		// setRadioButtons uses getOwnerActivity(), so the owner has to be set first.
		setOwnerActivity(a);
		setRadioButtons();
	}
	
	private void setRadioButtons(){
				
		RadioButton[] rb = new RadioButton[Constants.serversList_count];
		scroll = (ScrollView) findViewById(R.id.scroll_servers);
		// Clearing first leaves the radio group as the scroll view's only child, which ScrollView
		// requires.
		scroll.removeAllViews();
		rg = new RadioGroup(getOwnerActivity());
		
		for (int i = 0;i<Constants.serversList_count;i++) {
			
			rb[i] = new RadioButton(getOwnerActivity());
			rb[i].setText(Constants.serversList[i]);
			rb[i].setTextColor(getOwnerActivity().getResources().getColor(R.color.black));
			rg.addView(rb[i]);
		}
		
		scroll.addView(rg);
		findViewById(R.id.serverlist_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				int selected = ServerDialog.this.rg.getCheckedRadioButtonId();
	
				// -1 means no button is checked; the dialog stays open and shows a hint toast.
				if (selected == -1){
					Toast.makeText(getOwnerActivity(), R.string.server,Toast.LENGTH_LONG).show();
					
				} else {
					// The checked button's place in the group is its server's index; its id is
					// whatever id the group handed out.
					int index = rg.indexOfChild(rg.findViewById(selected));
					Utils.log_d("ServerDialog", Constants.serversList[index]);
					// ServerPage is set before run is called, so the callback already sees the new
					// server.
					Constants.ServerPage = Constants.serversList[index];
					ServerDialog.this.run.run();
					ServerDialog.this.dismiss();
				}
			}
		});
		
		findViewById(R.id.serverlist_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Cancel closes without changing ServerPage or running the callback.
				ServerDialog.this.dismiss();
			}
		});
		
		
	}
}
