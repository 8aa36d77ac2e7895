/*
 * Gathers every file one folder below the ImageSave directory on external storage, sorts them
 * newest first and lists each one as "folder/file". Tapping a row decodes that file into the
 * ImageView over the list, and tapping the picture hides it again. The list rows and mFiles share
 * one order, so a row's position picks its file directly.
 */
package jaldara.com;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Image extends Activity {
	/**
	 * Holds the files in the same order as the adapter's names, so list position i and mFiles
	 * index i always name the same file.
	 */
	private List<File> mFiles = new ArrayList<File>();
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image);
		File[] dirs = new File("/sdcard/ImageSave/").listFiles();
		// listFiles returns null for a missing path or a plain file, so the null checks turn a
		// missing folder into an empty list and skip files lying directly in ImageSave.
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			File[] files = dirs[i].listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				mFiles.add(files[j]);
			}
		}
		// The arguments are swapped (b before a), so larger lastModified values come first; for
		// example, times 200 and 100 sort as 200, 100.
		Collections.sort(mFiles, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		List<String> names = new ArrayList<String>();
		for (File f : mFiles) {
			names.add(f.getParentFile().getName() + "/" + f.getName());
		}
		mImage = (ImageView) findViewById(R.id.cap_image);
		mImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mImage.setVisibility(View.GONE);
			}
		});
		ListView list = (ListView) findViewById(R.id.pictureList);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mImage.setImageBitmap(BitmapFactory.decodeFile(mFiles.get(position).getPath()));
				mImage.setVisibility(View.VISIBLE);
			}
		});
	}
}
