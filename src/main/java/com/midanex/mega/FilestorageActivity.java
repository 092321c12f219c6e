/*
 * The mode decides both what changeFolder lists and what the button returns; path, selected and
 * the adapter's list describe the shown folder and are replaced together by changeFolder. Row
 * clicks go to onItemClick and tick boxes to toggle; both meet in selected, from which onClick
 * builds the result intent. Back and the up arrow climb to the parent while it can be listed, and
 * after that Back leaves the activity.
 */
package com.midanex.mega;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picker over the device's file system. In PICK_FOLDER mode it lists folders and returns the
 * shown folder as EXTRA_PATH. In PICK_FILE mode files and folders of the shown folder can be
 * ticked; they come back as absolute paths in EXTRA_FILES, with the shown folder as EXTRA_PATH.
 * EXTRA_DOCUMENT_HASHES is passed back as it was sent. An EXTRA_PATH sent in the intent is the
 * folder shown first; otherwise the external storage is.
 */
public class FilestorageActivity extends PinFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Keys of the intent extras read from the starting intent and written into the result.
	 */
	public static String EXTRA_BUTTON_PREFIX = "PREFIX";
	public static String EXTRA_PATH = "PATH";
	public static String EXTRA_FILES = "FILES";
	public static String EXTRA_DOCUMENT_HASHES = "DOCUMENT_HASHES";
	
	public static enum Mode {
		/**
		 * The action string is what the starting intent carries to choose the mode.
		 */
		PICK_FOLDER("ACTION_PICK_FOLDER"), PICK_FILE("ACTION_PICK_FILE");
		
		private String action;
		
		Mode(String action) {
			this.action = action;
		}
		
		public String getAction() {
			return action;
		}
		
		/**
		 * Any other action is treated as PICK_FOLDER.
		 */
		public static Mode getFromIntent(Intent intent) {
			if (PICK_FILE.action.equals(intent.getAction())) {
				return PICK_FILE;
			}
			return PICK_FOLDER;
		}
	}
	
	private Mode mode;
	private File path;
	private String prefix;
	private ListView listView;
	private TextView pathView;
	private TextView emptyView;
	private Button button;
	private FileAdapter adapter;
	/** Absolute paths ticked in PICK_FILE mode; cleared when another folder is shown */
	private Set<String> selected = new HashSet<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filestorage);
		
		Intent intent = getIntent();
		mode = Mode.getFromIntent(intent);
		prefix = intent.getStringExtra(EXTRA_BUTTON_PREFIX);
		// Without a prefix the button text starts with a default string resource.
		if (prefix == null) {
			prefix = getString(R.string.filestorage_select);
		}
		
		pathView = (TextView) findViewById(R.id.filestorage_path);
		emptyView = (TextView) findViewById(R.id.filestorage_empty);
		button = (Button) findViewById(R.id.filestorage_button);
		button.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.filestorage_list);
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		String start = intent.getStringExtra(EXTRA_PATH);
		// With no EXTRA_PATH the external storage root is the first folder shown.
		changeFolder(start != null ? new File(start) : Environment.getExternalStorageDirectory());
	}
	
	/**
	 * Shows the folder's entries: folders first, then (in PICK_FILE mode) files, each by name
	 * ignoring case. Hidden entries are left out.
	 */
	private void changeFolder(File folder) {
		log("changeFolder " + folder);
		path = folder;
		// Ticks are dropped because they name entries of the folder being left.
		selected.clear();
		
		List<File> files = new ArrayList<File>();
		File[] list = folder.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.getName().startsWith(".")) {
					continue;
				}
				// In PICK_FOLDER mode only folders pass, so files never appear in the list.
				if (file.isDirectory() || mode == Mode.PICK_FILE) {
					files.add(file);
				}
			}
		}
		// Folder "docs" with files "b.txt" and "A.txt" sorts as docs, A.txt, b.txt, since folders
		// come first and case is ignored.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		adapter.setFiles(files);
		
		// The list and the empty message swap visibility, so exactly one of them shows.
		listView.setVisibility(files.size() == 0 ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
		pathView.setText(folder.getAbsolutePath());
		
		// The root's name is empty, so its absolute path "/" is used as the title instead.
		String name = folder.getName().length() == 0 ? folder.getAbsolutePath() : folder.getName();
		getSupportActionBar().setTitle(name);
		// The up arrow shows only where upPressed would be able to move.
		getSupportActionBar().setDisplayHomeAsUpEnabled(getReadableParent() != null);
		updateButton();
	}
	
	private void updateButton() {
		if (mode == Mode.PICK_FOLDER) {
			// A prefix of "Select" with folder /sdcard/DCIM gives "Select DCIM"; at the root the
			// text uses "/".
			String name = path.getName().length() == 0 ? path.getAbsolutePath() : path.getName();
			button.setText(prefix + " " + name);
			button.setEnabled(true);
		} else {
			// Shows the tick count, for example "Select (3)", and the button stays disabled at
			// zero.
			button.setText(prefix + " (" + selected.size() + ")");
			button.setEnabled(selected.size() > 0);
		}
	}
	
	/**
	 * The parent folder if it can be listed, else null.
	 */
	private File getReadableParent() {
		File parent = path.getParentFile();
		// A null parent (at the root) or a parent that cannot be listed both stop the climb here.
		if (parent == null || parent.listFiles() == null) {
			return null;
		}
		return parent;
	}
	
	private boolean upPressed() {
		File parent = getReadableParent();
		if (parent == null) {
			return false;
		}
		changeFolder(parent);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The item is consumed even when there is no readable parent, so the up arrow never
			// closes the activity.
			upPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back climbs folders first and falls back to the default behaviour only at the top.
		if (!upPressed()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * A folder opens; a file (PICK_FILE mode) is ticked or unticked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = adapter.getItem(position);
		if (file.isDirectory()) {
			// A folder that cannot be listed stays closed with a toast, and the current folder and
			// its ticks are kept.
			if (file.listFiles() == null) {
				Util.showToast(this, R.string.filestorage_can_not_open);
				return;
			}
			changeFolder(file);
		} else {
			toggle(file);
		}
	}
	
	private void toggle(File file) {
		String key = file.getAbsolutePath();
		// remove returns false when the path was not ticked, so this one call either unticks or
		// ticks.
		if (!selected.remove(key)) {
			selected.add(key);
		}
		// Redraws the rows so every box matches the changed set.
		adapter.notifyDataSetChanged();
		updateButton();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Set in both modes, so the caller always learns which folder was shown last.
		intent.putExtra(EXTRA_PATH, path.getAbsolutePath());
		if (mode == Mode.PICK_FILE) {
			ArrayList<String> files = new ArrayList<String>();
			// Walks the adapter's list rather than the set, so the paths come back in displayed
			// order.
			for (File file : adapter.files) {
				if (selected.contains(file.getAbsolutePath())) {
					files.add(file.getAbsolutePath());
				}
			}
			intent.putStringArrayListExtra(EXTRA_FILES, files);
		}
		// Passed back unchanged; this activity does not read the hashes itself.
		ArrayList<String> hashes = getIntent().getStringArrayListExtra(EXTRA_DOCUMENT_HASHES);
		if (hashes != null) {
			intent.putStringArrayListExtra(EXTRA_DOCUMENT_HASHES, hashes);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private static void log(String log) {
		Util.log("FilestorageActivity", log);
	}
	
	private class FileAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Starts out empty, so getCount is 0 until the first changeFolder.
		 */
		private List<File> files = Arrays.asList(new File[0]);
		
		public FileAdapter(Context context) {
			this.context = context;
		}
		
		public void setFiles(List<File> files) {
			this.files = files;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return files.size();
		}
		
		@Override
		public File getItem(int position) {
			return files.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field is set below so nothing of an earlier row
			// remains.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filestorage_item, parent, false);
			}
			final File file = files.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.filestorage_item_image);
			TextView name = (TextView) convertView.findViewById(R.id.filestorage_item_name);
			TextView details = (TextView) convertView.findViewById(R.id.filestorage_item_details);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.filestorage_item_check);
			
			name.setText(file.getName());
			if (file.isDirectory()) {
				image.setImageResource(R.drawable.mime_folder);
				details.setText("");
			} else {
				image.setImageResource(MimeType.typeForName(file.getName()).getIconResourceId());
				details.setText(Formatter.formatFileSize(context, file.length()));
			}
			
			// The box is shown only in PICK_FILE mode, where it also ticks folders.
			check.setVisibility(mode == Mode.PICK_FILE ? View.VISIBLE : View.GONE);
			check.setChecked(selected.contains(file.getAbsolutePath()));
			// The listener is set again on every bind, so a recycled box toggles the file of its
			// current row and not that of an earlier one.
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(file);
				}
			});
			return convertView;
		}
	}
}
