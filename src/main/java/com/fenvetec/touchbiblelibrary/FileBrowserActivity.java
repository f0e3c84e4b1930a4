/*
 * Lets the user walk directories one at a time and returns the absolute path of the file they
 * pick. onCreate starts at the DIRECTORY_PATH extra, or at the root when that extra is absent.
 * showDirectory replaces the current directory, the path label, entries and the adapter's labels,
 * keeping entries and labels index-aligned so that a tapped position maps to its File. Picking a
 * file finishes with RESULT_OK and the path under FILE_PATH_RET, and the close button finishes
 * with RESULT_CANCELED.
 */
package com.fenvetec.touchbiblelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a file: opened by TouchBibleLibrary.loadFileList() for the notes restore.
 */
public class FileBrowserActivity extends Activity {

	/**
	 * Intent extra keys: the caller puts the start directory under DIRECTORY_PATH and reads the
	 * chosen path back from FILE_PATH_RET.
	 */
	public static final String DIRECTORY_PATH = "ua.com.vassiliev.androidfilebrowser.directoryPath";
	public static final String FILE_PATH_RET = "ua.com.vassiliev.androidfilebrowser.filePathRet";

	private File currentDirectory;
	/**
	 * Files of the current directory, in the same order as the adapter's labels.
	 */
	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView currentDirectoryTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ua_com_vassiliev_filebrowser_layout);

		currentDirectoryTextView = (TextView)findViewById(R.id.currentDirectoryTextView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());

		ListView fileListView = (ListView)findViewById(R.id.fileListView);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File chosen = entries.get(position);
				if (chosen.isDirectory()) {
					showDirectory(chosen);
				} else {
					setResult(RESULT_OK, new Intent().putExtra(FILE_PATH_RET, chosen.getAbsolutePath()));
					finish();
				}
			}
		});

		Button upDirectoryButton = (Button)findViewById(R.id.upDirectoryButton);
		upDirectoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getParentFile is null at the root, so there the button does nothing.
				File parent = currentDirectory.getParentFile();
				if (parent != null) {
					showDirectory(parent);
				}
			}
		});

		Button closeBrowserButton = (Button)findViewById(R.id.closeBrowserButton);
		closeBrowserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		String startPath = getIntent().getStringExtra(DIRECTORY_PATH);
		showDirectory(new File(startPath == null ? "/" : startPath));
	}

	void showDirectory(File directory) {
		currentDirectory = directory;
		currentDirectoryTextView.setText(directory.getAbsolutePath());

		// listFiles gives null when the path isn't a listable directory, and the list is then
		// shown empty.
		File[] found = directory.listFiles();
		entries.clear();
		if (found != null) {
			// Files sort by pathname, so directories and files come out mixed in name order.
			Arrays.sort(found);
			entries.addAll(Arrays.asList(found));
		}

		adapter.clear();
		for (File entry : entries) {
			// The trailing slash marks a directory only in the label, and entries keeps the File
			// itself.
			adapter.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
		}
	}
}
