/*
 * Lists the entries of one directory, lets the user enter folders or step up to parents, and
 * returns a tapped file's absolute path under EXTRA_FILE_PATH with RESULT_OK. onCreate reads the
 * intent extras to choose the start folder (the backup or reports location under external storage,
 * replaced by EXTRA_FILE_PATH when given), whether hidden files show, and which extensions are
 * accepted. onResume and each folder change call refreshFilesList. That method refills the mFiles
 * list in place, and mAdapter draws from that same list. Long presses open a clipboard dialog for
 * copy, cut, delete and paste. selectedFile and dialogMode carry the clipboard from one dialog to
 * the next, and paste always writes into the current mDirectory.
 */
package com.calrinor.mmp.filepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends ActionBarActivity {

	/**
	 * Constant for specifying the start path. File picker always uses the
	 * absolute path as initial location when using this extra.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";
	/**
	 * Constant for specifying if hidden files should be visible
	 */
	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	/**
	 * Constant for specifying an optional array list of file extensions to
	 * filter file list with. E.g. {"xml","png"}. For this example your file
	 * picker would not show any other files but the ones ending with .xml or
	 * .png
	 */
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

	/**
	 * This field is static, so it is shared by every instance, and each onCreate overwrites it
	 * according to the isReport extra.
	 */
	private static String DEFAULT_INITIAL_DIRECTORY;
	/**
	 * This is the folder being listed. The back button and folder taps change it, and paste
	 * targets it.
	 */
	protected File mDirectory;
	/**
	 * This is the same list object the adapter holds, so it is only cleared and refilled, never
	 * reassigned. The clipboard actions also add and remove entries here directly.
	 */
	protected ArrayList<File> mFiles;
	protected FilePickerListAdapter mAdapter;
	protected boolean mShowHiddenFiles = false;
	/**
	 * An empty array means no filtering by extension.
	 */
	protected String[] acceptedFileExtensions;
	TextView title_tv;
	TextView current_dir;
	ListView list_view;
	/**
	 * Passed as pos when the dialog is opened from outside any row. Only paste and cancel apply
	 * then.
	 */
	private static final int DIALOG_MENUCLICK = -1;
	/**
	 * The file on the clipboard. Null means there is nothing to paste.
	 */
	File selectedFile = null;
	/**
	 * Set to Copy or Cut each time selectedFile is set from a row. Paste reads it to decide
	 * between copying and moving.
	 */
	private DialogMode dialogMode;
	ManageMyPainHelper appHelper;

	private enum DialogMode {
		Copy, Cut
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_picker_header_view);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.file_picker_empty_view, null);
		LinearLayout emptyView = (LinearLayout) row
				.findViewById(R.id.emptyView_ll);

		list_view = (ListView) findViewById(android.R.id.list);
		current_dir = (TextView) findViewById(R.id.title_tv);
		current_dir.setVisibility(View.VISIBLE);
		appHelper = (ManageMyPainHelper) getApplication();
		setTitle(R.string.filepicker_screen_header);

		// The isReport extra defaults to false, which picks the backup location. The resource
		// string is appended directly to the external storage path.
		if (getIntent().getBooleanExtra("isReport", false))
			DEFAULT_INITIAL_DIRECTORY = Environment
					.getExternalStorageDirectory()
					+ appHelper.getString(R.string.reports_location);
		else
			DEFAULT_INITIAL_DIRECTORY = Environment
					.getExternalStorageDirectory()
					+ appHelper.getString(R.string.backup_location);

		mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
		current_dir.setText(mDirectory.getPath());
		mFiles = new ArrayList<File>();
		mAdapter = new FilePickerListAdapter(this, mFiles);
		// This default makes the filter accept all files when the caller passes no extension list.
		acceptedFileExtensions = new String[] {};

		if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
			mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
		}
		if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
			mShowHiddenFiles = getIntent().getBooleanExtra(
					EXTRA_SHOW_HIDDEN_FILES, false);
		}
		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {

			ArrayList<String> collection = getIntent().getStringArrayListExtra(
					EXTRA_ACCEPTED_FILE_EXTENSIONS);
			acceptedFileExtensions = collection.toArray(new String[collection
					.size()]);
		}

		TextView back_button_tv = (TextView) findViewById(R.id.back_button_tv);
		back_button_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(
						FilePickerActivity.this,
						getString(R.string.ga_go_back));
				// At a filesystem root getParentFile returns null, so the back button then leaves
				// the activity.
				if (mDirectory.getParentFile() != null) {
					mDirectory = mDirectory.getParentFile();
					current_dir.setText(mDirectory.getPath());
					refreshFilesList();
				} else {
					onBackPressed();
				}

			}
		});

		((ViewGroup) list_view.getParent()).addView((View) emptyView
				.getParent());
		list_view.setEmptyView(emptyView);

		list_view.setAdapter(mAdapter);

		list_view
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {
						showFileDialog(pos);
						// Returning true consumes the long press, so the row's ordinary click does
						// not also fire.
						return true;
					}
				});
		((View) list_view.getParent())
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// When the clipboard is empty, showFileDialog returns at once for this
						// value.
						showFileDialog(DIALOG_MENUCLICK);
						return true;
					}
				});
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File newFile = (File) parent.getItemAtPosition(position);

				// Tapping a file ends the picker with its path. Tapping anything else is treated
				// as a folder and becomes the new current directory.
				if (newFile.isFile()) {
					Intent extra = new Intent();
					extra.putExtra(EXTRA_FILE_PATH, newFile.getAbsolutePath());
					setResult(RESULT_OK, extra);
					finish();
				} else {
					mDirectory = newFile;
					refreshFilesList();
					current_dir.setText(mDirectory.getPath());

				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Set the initial file list
		refreshFilesList();

		super.onResume();
	}

	/**
	 * listFiles returns null when mDirectory is not a readable directory. The list then stays
	 * empty and the empty view appears. Hidden entries are dropped unless mShowHiddenFiles is set.
	 * For example, "notes.db", folder "Backups" and "archive.db" sort to Backups, archive.db,
	 * notes.db.
	 */
	protected void refreshFilesList() {
		// Clear the files ArrayList
		mFiles.clear();

		// Set the extension file filter
		ExtensionFilenameFilter filter = new ExtensionFilenameFilter(
				acceptedFileExtensions);

		// Get the files in the directory
		File[] files = mDirectory.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (f.isHidden() && !mShowHiddenFiles) {
					// Don't add the file
					continue;
				}

				// Add the file to the list
				mFiles.add(f);
			}

			Collections.sort(mFiles, new FileComparator());
		}
		// This is called even when nothing was listed, so a cleared list redraws as empty.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The adapter keeps its own reference to mFiles, so changes made to mFiles show after
	 * notifyDataSetChanged.
	 */
	private class FilePickerListAdapter extends ArrayAdapter<File> {
		private List<File> mObjects;

		public FilePickerListAdapter(Context context, List<File> objects) {
			super(context, R.layout.file_picker_list_item, android.R.id.text1,
					objects);
			mObjects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A new row is inflated only when the list offers no recycled view. Otherwise the
			// recycled row is refilled.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.file_picker_list_item, parent,
						false);
			}

			File file = mObjects.get(position);

			ImageView imageView = (ImageView) row
					.findViewById(R.id.file_picker_image);
			TextView textView = (TextView) row
					.findViewById(R.id.file_picker_text);
			textView.setSingleLine(true);
			textView.setText(file.getName());

			if (file.isFile()) {
				// Show the file icon
				imageView.setImageResource(R.drawable.general_icon_file);
			} else {
				// Show the folder icon
				imageView.setImageResource(R.drawable.general_icon_folder);
			}

			return row;
		}
	}

	/**
	 * Directories come before files, and entries of the same kind sort by name ignoring case. An
	 * entry that is neither a file nor a directory skips both checks and is compared by name.
	 */
	private class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			if (f1 == f2) {
				return 0;
			}
			if (f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}
			if (f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}
			// Sort alphabetically by name
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}

	/**
	 * Directories always pass. A file passes if its name ends with any listed extension, compared
	 * case-sensitively and without adding a dot. So "db" accepts "backup.db" and "mydb" but not
	 * "Backup.DB". A null or empty list accepts every file.
	 */
	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] mExtensions;

		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}

		public boolean accept(File dir, String filename) {
			if (new File(dir, filename).isDirectory()) {
				// Accept all directory names
				return true;
			}
			if (mExtensions != null && mExtensions.length > 0) {
				for (int i = 0; i < mExtensions.length; i++) {
					if (filename.endsWith(mExtensions[i])) {
						// The filename ends with the extension
						return true;
					}
				}
				// The filename did not match any of the extensions
				return false;
			}
			// No extensions has been set. Accept all file extensions.
			return true;
		}
	}

	/**
	 * pos is either a row index or DIALOG_MENUCLICK. With a row index, copy, cut and delete are
	 * shown, and paste is shown only while the clipboard holds a file. The row variant uses the
	 * medium background, and the other uses the small one.
	 */
	private void showFileDialog(final int pos) {
		if (pos == DIALOG_MENUCLICK && selectedFile == null) {
			return;
		}

		final Dialog dialog = new Dialog(this, R.style.Clipboard_Dialog);
		dialog.setContentView(R.layout.clipboard_layout_filepicker);

		LinearLayout parent = (LinearLayout) dialog
				.findViewById(R.id.filepicker_clipboard);
		parent.setBackgroundResource(pos == DIALOG_MENUCLICK ? R.drawable.clipboard_image_small
				: R.drawable.clipboard_image_medium);
		dialog.findViewById(R.id.clipboard_button_copy).setVisibility(
				pos == DIALOG_MENUCLICK ? View.GONE : View.VISIBLE);
		dialog.findViewById(R.id.clipboard_button_copy).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ManageMyPainHelper.getInstance().sendClick(
								FilePickerActivity.this,
								getString(R.string.ga_copy));
						// The buttons below act only for a real row. For DIALOG_MENUCLICK they are
						// hidden anyway.
						if (pos >= 0) {
							// Copy records the file and leaves it in the list and on disk.
							selectedFile = mFiles.get(pos);
							dialogMode = DialogMode.Copy;
							dialog.dismiss();
						}
					}
				});
		dialog.findViewById(R.id.clipboard_button_cut).setVisibility(
				pos == DIALOG_MENUCLICK ? View.GONE : View.VISIBLE);
		dialog.findViewById(R.id.clipboard_button_cut).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ManageMyPainHelper.getInstance().sendClick(
								FilePickerActivity.this,
								getString(R.string.ga_cut));
						if (pos >= 0) {
							selectedFile = mFiles.get(pos);
							// Cut removes the row at once, but the file stays on disk until a
							// paste moves it. Any refresh before then, such as onResume, lists it
							// again.
							mFiles.remove(pos);
							mAdapter.notifyDataSetChanged();

							dialogMode = DialogMode.Cut;

							dialog.dismiss();
							dialog.cancel();

						}
					}
				});
		dialog.findViewById(R.id.clipboard_button_delete).setVisibility(
				pos == DIALOG_MENUCLICK ? View.GONE : View.VISIBLE);
		dialog.findViewById(R.id.clipboard_button_delete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ManageMyPainHelper.getInstance().sendClick(
								FilePickerActivity.this,
								getString(R.string.ga_delete));
						if (pos >= 0) {
							AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
									FilePickerActivity.this);

							confirmDialog
									.setMessage(
											getString(R.string.dialog_confirmation)
													+ "\n"
													+ mFiles.get(pos)
															.getName() + "?")
									.setPositiveButton(
											R.string.yes_button_text,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogInternal,
														int which) {
													// The file is removed from disk first, then from the
													// list (a folder that still holds files stays in
													// both), and the clipboard is cleared. The dialog
													// closes 500 ms later.
													if (mFiles.get(pos)
															.delete())
														mFiles.remove(pos);
													mAdapter.notifyDataSetChanged();
													selectedFile = null;
													new Handler()
															.postDelayed(
																	new Runnable() {

																		@Override
																		public void run() {
																			dialog.dismiss();
																			dialog.cancel();
																		}
																	}, 500);
												}
											})
									.setNegativeButton(
											R.string.no_button_text,
											null).show();
						}
					}
				});
		// This visibility is decided when the dialog is built, so it reflects the clipboard at the
		// time of opening.
		dialog.findViewById(R.id.clipboard_button_paste).setVisibility(
				selectedFile != null ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.clipboard_button_paste).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ManageMyPainHelper.getInstance().sendClick(
								FilePickerActivity.this,
								getString(R.string.ga_paste));

						// The default target is the same name in the folder now shown.
						File newFile = new File(mDirectory,
								selectedFile.getName());
						boolean pasted = false;
						if (dialogMode == DialogMode.Copy) {
							// On a name clash, a copy tries "data (Copy).db", then "data (Copy
							// 1).db", "data (Copy 2).db" and so on. A name without a dot gets
							// suffixes instead: notes "Copy", then notes "Copy 1". Pasting into
							// the source's own folder always clashes, so that copy always gets a
							// new name.
							int newid = 1;
							if (newFile.exists()) {
								if (selectedFile.getName().lastIndexOf('.') >= 0) {
									newFile = new File(
											mDirectory,
											selectedFile.getName().substring(
													0,
													selectedFile.getName()
															.lastIndexOf('.'))
													+ " (Copy)"
													+ selectedFile
															.getName()
															.substring(
																	selectedFile
																			.getName()
																			.lastIndexOf(
																					'.')));
									while (newFile.exists()) {
										newFile = new File(
												mDirectory,
												selectedFile
														.getName()
														.substring(
																0,
																selectedFile
																		.getName()
																		.lastIndexOf(
																				'.'))
														+ " (Copy "
														+ newid
														+ ")"
														+ selectedFile
																.getName()
																.substring(
																		selectedFile
																				.getName()
																				.lastIndexOf(
																						'.')));
										newid++;
									}
								} else {
									newFile = new File(
											mDirectory,
											selectedFile.getName()
													+ " \"Copy\"");

									while (newFile.exists()) {
										newFile = new File(mDirectory,
												selectedFile.getName() + " \"Copy "
														+ newid + "\"");
										newid++;
									}

								}

							}
							// copyFile streams bytes, so pasting a copied folder fails and shows
							// the paste error toast.
							pasted = copyFile(selectedFile, newFile);
						} else if (dialogMode == DialogMode.Cut) {
							// Cut moves by renaming and empties the clipboard, so it pastes once.
							// A copied file stays selected and can be pasted again. A file of the
							// same name here is not replaced, and a failed move keeps the clipboard.
							pasted = (newFile.equals(selectedFile) || !newFile.exists())
									&& selectedFile.renameTo(newFile);
							if (pasted)
								selectedFile = null;
						}

						// A pasted entry is appended at the end of the list. It takes its sorted
						// place on the next refreshFilesList.
						if (pasted)
							mFiles.add(newFile);
						else
							Toast.makeText(FilePickerActivity.this,
									R.string.filepicker_paste_error,
									Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();

					}

				});
		dialog.findViewById(R.id.clipboard_button_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ManageMyPainHelper.getInstance().sendClick(
								FilePickerActivity.this,
								getString(R.string.ga_cancel));
						dialog.dismiss();
					}
				});

		// The box height is the sum of the layout heights of the buttons visible at this point,
		// plus a fixed 50 and the box's vertical padding. Cancel counts only if the layout already
		// shows it, because it is made visible after this sum.
		int cancelHeight = dialog.findViewById(R.id.clipboard_button_cancel)
				.getVisibility() == View.VISIBLE ? dialog.findViewById(
				R.id.clipboard_button_cancel).getLayoutParams().height : 0;
		int copyHeight = dialog.findViewById(R.id.clipboard_button_copy)
				.getVisibility() == View.VISIBLE ? dialog.findViewById(
				R.id.clipboard_button_copy).getLayoutParams().height : 0;
		int cutHeight = dialog.findViewById(R.id.clipboard_button_cut)
				.getVisibility() == View.VISIBLE ? dialog.findViewById(
				R.id.clipboard_button_cut).getLayoutParams().height : 0;
		int deleteHeight = dialog.findViewById(R.id.clipboard_button_delete)
				.getVisibility() == View.VISIBLE ? dialog.findViewById(
				R.id.clipboard_button_delete).getLayoutParams().height : 0;
		int pasteHeight = dialog.findViewById(R.id.clipboard_button_paste)
				.getVisibility() == View.VISIBLE ? dialog.findViewById(
				R.id.clipboard_button_paste).getLayoutParams().height : 0;
		int height = cancelHeight + copyHeight + cutHeight + deleteHeight
				+ pasteHeight;
		height += 50;
		height += parent.getPaddingTop() + parent.getPaddingBottom();
		// New LinearLayout params replace the old ones, keeping the old width.
		parent.setLayoutParams(new LinearLayout.LayoutParams(
				parent.getLayoutParams().width, height));

		dialog.findViewById(R.id.clipboard_button_cancel).setVisibility(
				View.VISIBLE);

		dialog.show();

	}

	/**
	 * Returns whether the copy was written whole; a failed copy closes both files and leaves no
	 * partial copy behind.
	 */
	private boolean copyFile(File from, File to) {
		// The streams are declared outside the try, so the cleanup after the catches can close
		// whichever one was opened.
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(
					new FileInputStream(from));
			out = new BufferedOutputStream(
					new FileOutputStream(to));

			int len;
			// Up to 0xFFFF bytes are moved per pass. The loop ends when read returns -1 at end of
			// file.
			byte[] buf = new byte[0xFFFF];

			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			in.close();
			// Closing the buffered output writes out its remaining bytes. An IOException here
			// skips the return and falls into the cleanup.
			out.close();
			return true;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		// This cleanup is reached only after an exception, because the success path has already
		// returned.
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (IOException e) {

		}
		to.delete();
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the clipboard holds a file, each time the options menu is prepared the paste
		// dialog also opens.
		if (selectedFile != null) {
			showFileDialog(DIALOG_MENUCLICK);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_item_layout_file_picker, menu);
		return true;

	}

	private void onUpPressed() {
		// NavUtils rebuilds the parent back stack when the up target belongs to another task.
		// Otherwise the activity simply finishes.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent)
					.startActivities();
		} else {
			finish();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.cancel_mi) {
			ManageMyPainHelper.getInstance().sendOptionSelect(
					FilePickerActivity.this, getString(R.string.ga_cancel));
			// finish runs without setResult here, so the caller receives RESULT_CANCELED.
			finish();
		}

		else if (item.getItemId() == android.R.id.home) {
			onUpPressed();
		}
		// Returning true for every item marks each one as handled, including items not matched
		// above.
		return true;
	}
}
