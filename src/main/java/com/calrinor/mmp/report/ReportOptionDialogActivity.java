/*
 * Searches the report folder for the newest .html file, shows its name and waits for one of three
 * buttons. View opens the file with ACTION_VIEW, and send shares it with ACTION_SEND and a subject
 * line; both pass a content URI with read permission. Cancel closes the screen, and so does
 * finding no report.
 */
package com.calrinor.mmp.report;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;

import java.io.File;

/**
 * Offers what to do with the offline report just made (the newest report file under
 * reports_location): view it or send it. The file is handed on through the app's file provider.
 */
public class ReportOptionDialogActivity extends Activity implements View.OnClickListener {

	private File report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_report_option);
		// listFiles gives null when the folder is missing or unreadable; the loop's null test then
		// leaves report null and the screen closes.
		File[] files = new File(Environment.getExternalStorageDirectory() + getString(R.string.reports_location)).listFiles();
		// Report names start with the date and time they were made, so the last name is the newest.
		for (int i = 0; files != null && i < files.length; i++) {
			// Names are compared as strings, so a name that starts with a later date and time
			// sorts higher; files not ending in .html are skipped.
			if (files[i].getName().endsWith(".html") && (report == null || files[i].getName().compareTo(report.getName()) > 0))
				report = files[i];
		}
		if (report == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.report_file_tv)).setText(report.getName());
		findViewById(R.id.report_view_btn).setOnClickListener(this);
		findViewById(R.id.report_send_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each button's label text is logged as the click, so every clickable view here must be a
		// TextView or a subclass.
		ManageMyPainHelper.getInstance().sendClick(this, ((TextView) v).getText().toString());
		if (v.getId() == R.id.cancel_btn) {
			finish();
			return;
		}
		// getUriForFile throws IllegalArgumentException when no provider with this authority
		// covers the file's folder.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", report);
		Intent intent;
		if (v.getId() == R.id.report_view_btn) {
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html");
		} else {
			intent = new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, uri)
					.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_file_title));
		}
		// Without this flag the receiving app cannot open the content URI.
		startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}
}
