package com.lannotra.suara.air.mp3.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles, and a tap starts that screen.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The screens in the order listed, one row each: the screen's class and its title, as in
	 * {Audio494050.class, R.string.Audio494050_activity_title}.
	 */
	static final Object[][] SCREENS = {
		{Audio493506.class, R.string.Audio493506_activity_title},
		{Audio493508.class, R.string.Audio493508_activity_title},
		{Audio494044.class, R.string.Audio494044_activity_title},
		{Audio494050.class, R.string.Audio494050_activity_title},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is one title per row, in SCREENS order, so the list position indexes SCREENS
		// directly.
		final String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			// Column 1 must be an Integer string id and column 0 a Class; any other type throws
			// ClassCastException.
			titles[i] = getString((Integer) SCREENS[i][1]);
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, (Class<?>) SCREENS[position][0]));
	}
}
