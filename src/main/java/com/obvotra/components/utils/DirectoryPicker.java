package com.obvotra.components.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.R;

/**
 * Browses folders, starting at the extra "actualDir" (external storage when that is no folder).
 * The first row ".." goes up, any other row enters that sub-folder. The button returns RESULT_OK
 * with the shown folder's path in the extra "chosenDir". Back returns RESULT_CANCELED.
 */
public class DirectoryPicker extends ListActivity {

	private File dir;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		layout.addView(pathView);
		Button choose = new Button(this);
		choose.setText(R.string.ok_normal);
		choose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("chosenDir", dir.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(choose);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		String actual = getIntent().getStringExtra("actualDir");
		dir = actual == null ? null : new File(actual);
		if (dir == null || !dir.isDirectory())
			dir = Environment.getExternalStorageDirectory();
		showDir();
	}

	private void showDir() {
		pathView.setText(dir.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be read
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					names.add(f.getName());
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (dir.getParentFile() != null)
			names.add(0, "..");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		dir = name.equals("..") ? dir.getParentFile() : new File(dir, name);
		showDir();
	}
}
