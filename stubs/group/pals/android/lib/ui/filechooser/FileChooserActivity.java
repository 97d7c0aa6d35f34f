// Stand-in for the file chooser library's FileChooserActivity (no registry serves that library):
// a small working browser. It lists a folder, opens a folder on tap and goes up through "..".
// In open mode a tapped file is the result; in save mode the name field and Save give a file in
// the current folder. Back leaves it with RESULT_CANCELED.
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds its views in code, then opens the LocalFile passed under _Rootpath. Each open replaces
 * the list with ".." when the folder has a parent, followed by the folder's entries in sorted
 * order. finishWith returns a one-element ArrayList of LocalFile under _Results with RESULT_OK. In
 * save mode, tapping a file only fills the name field.
 */
public class FileChooserActivity extends Activity {

	public static final String _Rootpath = FileChooserActivity.class.getName() + ".rootpath";
	public static final String _SaveDialog = FileChooserActivity.class.getName() + ".save_dialog";
	public static final String _DefaultFilename = FileChooserActivity.class.getName() + ".default_filename";
	public static final String _Results = FileChooserActivity.class.getName() + ".results";

	private static final String UP = "..";

	private File folder;
	private TextView pathView;
	private EditText nameField;
	private ArrayAdapter<String> entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		layout.addView(pathView);
		if (getIntent().getBooleanExtra(_SaveDialog, false)) {
			nameField = new EditText(this);
			nameField.setText(getIntent().getStringExtra(_DefaultFilename));
			layout.addView(nameField);
			Button save = new Button(this);
			save.setText("Save");
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWith(new File(folder, nameField.getText().toString()));
				}
			});
			layout.addView(save);
		}
		ListView list = new ListView(this);
		entries = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(entries);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = entries.getItem(position);
				File file = UP.equals(name) ? folder.getParentFile() : new File(folder, name);
				if (file.isDirectory()) {
					open(file);
				} else if (nameField != null) {
					nameField.setText(name);
				} else {
					finishWith(file);
				}
			}
		});
		layout.addView(list);
		setContentView(layout);

		LocalFile root = getIntent().getParcelableExtra(_Rootpath);
		open(root);
	}

	private void open(File newFolder) {
		folder = newFolder.getAbsoluteFile();
		pathView.setText(folder.getPath());
		entries.clear();
		if (folder.getParentFile() != null) {
			entries.add(UP);
		}
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				entries.add(name);
			}
		}
	}

	private void finishWith(File file) {
		ArrayList<LocalFile> results = new ArrayList<LocalFile>();
		results.add(new LocalFile(file.getAbsolutePath()));
		setResult(RESULT_OK, new Intent().putExtra(_Results, results));
		finish();
	}
}
