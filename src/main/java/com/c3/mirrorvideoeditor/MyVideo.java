/*
 * Shows a plain list of the .mp4 file names found in the Mirror Video Editor folder on external
 * storage, using a bare ListView built in code with no layout file. The folder is read once in
 * onCreate, so files added later appear only when the activity is created again.
 */
package com.c3.mirrorvideoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/** Lists the exported videos in the "Mirror Video Editor" folder. */
public class MyVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> videos = new ArrayList<String>();
		File[] files = new File(Environment.getExternalStorageDirectory(),
				"Mirror Video Editor").listFiles();
		// listFiles gives null when the folder is missing or unreadable, and the list then stays
		// empty.
		if (files != null) {
			for (File f : files) {
				// The suffix match is case-sensitive, so a name ending in .MP4 is skipped.
				if (f.getName().endsWith(".mp4")) {
					videos.add(f.getName());
				}
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, videos));
		setContentView(list);
	}
}
