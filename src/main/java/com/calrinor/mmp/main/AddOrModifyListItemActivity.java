/*
 * Edits one name field. On save it either creates an item of the class the helper maps
 * currentField to, or loads the item by its old name and renames it. Both paths go through a
 * generic DAO, set the helper's changed flag and return RESULT_OK. Any failure shows an error
 * toast and keeps the screen open.
 */
package com.calrinor.mmp.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.j256.ormlite.dao.Dao;

/**
 * Adds an item to the list of the helper's current field, or (extra fieldname, with fieldcount
 * records using it) renames that item. An added item is stored and joins
 * appHelper.currentFieldDataSource, the list the modify-list screen rebuilds from; a renamed one is
 * stored (its records are marked for sync) and its new name goes back as field_new_name.
 */
public class AddOrModifyListItemActivity extends Activity {

	private ManageMyPainHelper appHelper;
	private String fieldName;
	private EditText name_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_add_list_item);
		appHelper = (ManageMyPainHelper) getApplication();
		fieldName = getIntent().getStringExtra("fieldname");
		name_et = (EditText) findViewById(R.id.list_item_name_et);
		// With fieldname set, the title names the item being renamed; without it the screen adds.
		setTitle(fieldName == null ? getString(R.string.add_list_item_header) : getString(R.string.modify_list_item_header, fieldName));
		// The use count matters only when renaming.
		int count = getIntent().getIntExtra("fieldcount", 0);
		if (fieldName != null) {
			name_et.setText(fieldName);
			TextView used_tv = (TextView) findViewById(R.id.list_item_used_tv);
			// The count is passed twice: once to choose the plural form and once as its format
			// argument.
			used_tv.setText(getResources().getQuantityString(R.plurals.list_item_used_label, count, count));
			// The usage line is hidden when no record uses the item.
			used_tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appHelper.sendClick(AddOrModifyListItemActivity.this, getString(R.string.ga_cancel));
				finish();
			}
		});
		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appHelper.sendClick(AddOrModifyListItemActivity.this, getString(R.string.ga_save));
				save();
			}
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void save() {
		// Trimmed, so a name of spaces counts as empty.
		String name = name_et.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, R.string.list_item_name_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// The class comes from currentField, so the caller must set currentField before starting
		// this screen.
		Class cls = appHelper.getCurrentClassObject(appHelper.currentField);
		Intent result = new Intent();
		try {
			Dao dao = DataBaseHelper.getHelper(this).getGenericDao(cls);
			IBaseDataAware item;
			if (fieldName == null) {
				// Needs a public no-argument constructor; a failure lands in the catch below.
				item = (IBaseDataAware) cls.newInstance();
				item.setName(name);
				item.setUser(appHelper.getDefaultUser());
				item.createDate = System.currentTimeMillis();
				dao.create(item);
				// Added to the in-memory list as well, so the modify-list screen shows it without
				// a refetch.
				appHelper.currentFieldDataSource.add(item);
			} else {
				// Looked up by the old name. If no item has that name, item is null and the next
				// call drops into the catch.
				item = (IBaseDataAware) appHelper.painManagementProxy.getObjectByName(cls, fieldName);
				item.setName(name);
				dao.update(item);
				// Records linked to this item through the mapping class are marked as updated, so
				// the rename reaches them on sync.
				appHelper.painManagementProxy.setRecordUpdatedByCustomEntry(
						appHelper.getCurrentMappingClassObject(appHelper.currentField), cls, item.getId());
				// Only a rename returns data; an added item comes back with an empty intent.
				result.putExtra("field_new_name", name);
			}
		} catch (Exception e) {
			// Returns before setChanged and setResult, so the caller sees no change.
			Toast.makeText(this, R.string.error_during_process, Toast.LENGTH_SHORT).show();
			return;
		}
		appHelper.setChanged(true);
		setResult(RESULT_OK, result);
		finish();
	}
}
