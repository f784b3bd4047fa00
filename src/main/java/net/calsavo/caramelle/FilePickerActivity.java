package net.calsavo.caramelle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses external storage from its top folder: shows the folders and the files whose names end
 * with one of the "accepted_file_extensions" extra, opens a tapped folder, and returns a tapped
 * file's path as the "file_path" extra with RESULT_OK.
 */
public class FilePickerActivity extends android.app.ListActivity
{
	private ArrayList<String> extensions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Shown in place of the list while a folder holds nothing to offer.
		View emptyView = getLayoutInflater().inflate(R.layout.file_picker_empty_view, null);
		((ViewGroup) getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);

		extensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
		if (extensions == null)
			extensions = new ArrayList<String>();

		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(File directory)
	{
		File[] files = directory.listFiles(new FileFilter() {
			public boolean accept(File file)
			{
				if (file.isDirectory())
					return true;
				for (String extension : extensions)
				{
					if (file.getName().toLowerCase().endsWith(extension.toLowerCase()))
						return true;
				}
				return false;
			}
		});
		if (files == null)
			files = new File[0];
		Arrays.sort(files);

		setListAdapter(new ArrayAdapter<File>(this, R.layout.file_picker_list_item, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.file_picker_list_item, null);
				File file = getItem(position);
				((ImageView) view.findViewById(R.id.file_picker_image)).setImageResource(
						file.isDirectory() ? R.drawable.ic_file_picker_folder : R.drawable.ic_file_picker_file);
				((TextView) view.findViewById(R.id.file_picker_text)).setText(file.getName());
				return view;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = (File) getListAdapter().getItem(position);
		if (file.isDirectory())
		{
			showDirectory(file);
		}
		else
		{
			Intent result = new Intent();
			result.putExtra("file_path", file.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
