/*
 * Binds each entry of dataSource to a list row with a show/hide checkbox, a name label and, for
 * items that are not system defaults, a remove button that stays hidden for medications. The
 * checkbox writes the item's show flag and adds changed items to appHelper.updatedFieldDataSource.
 * Unchecking or removing an item whose lookup count is above zero first shows a confirmation
 * dialog. Tapping the name opens an editor chosen by item type and by whether the host activity's
 * intent carries a "medication" extra. Removal ends in deleteAndRefresh, which either deletes the
 * stored field and reports it in the activity result, or drops a pain condition from the temporary
 * profile. Deleting and editing cast the host activity to ModifyListActivity.
 */
package com.calrinor.mmp.component.adapter.fieldlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.MedicationFactor;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.AddPainConditionActivity;
import com.calrinor.mmp.main.ModifyListActivity;
import com.calrinor.mmp.main.MyProfileActivity;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.util.LangMap;

public class ModifyListAdapter extends FieldListAdapter {
    /**
     * Request code passed when AddPainConditionActivity is started to edit a pain condition from
     * the name label.
     */
    private static final int STD_REQUEST_CODE = 2;

    /**
     * A fresh row is inflated on every call and convertView is not used, so each row gets its own
     * listeners and tags bound to this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.screen_layout_modify_list_row, parent, false);
        // Measuring with unspecified size specs gives the children measured sizes, which the width
        // calculation below relies on.
        row.measure(0, 0);

        // Calculate available screen width
        LinearLayout field_main_row_ll = (LinearLayout) row.findViewById(R.id.field_main_row_ll);
        ImageView remove_btn = (ImageView) row.findViewById(R.id.remove_btn_iv);
        TextView field_name_tv = (TextView) row.findViewById(R.id.field_name_tv);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) field_name_tv
                .getLayoutParams();
        final CheckBox field_name_cb = (CheckBox) row.findViewById(R.id.field_name_cb);
        // Its measured width is subtracted from the space left for the name.
        field_name_cb.measure(0, 0);

        // Do not add the width of "Remove Button" to the required width if the
        // item is system defined
        int widthRemoveButton = 0;
        // System-default items and medications never show a remove button, so no width is
        // reserved for one.
        if (!((IBaseDataAware) dataSource.get(position)).getSystemDefault()
                && !(dataSource.get(position) instanceof MedicationFactor
                        && ((MedicationFactor) dataSource.get(position)).isMedication)) {
            // The intrinsic width of the remove button's drawable is reserved, matching the rows
            // where the button is made visible further down.
            widthRemoveButton = remove_btn.getDrawable().getIntrinsicWidth();
        }

        // The name gets whatever screen width is left after paddings, margins, the checkbox and
        // any remove button. Example: widthScreen 720, row padding 8+8, button 40, margins 4+4,
        // text padding 6+6, checkbox padding 0+0 and width 60 gives 720-16-40-8-12-0-60 = 584.
        int rest_width = widthScreen - field_main_row_ll.getPaddingLeft()
                - field_main_row_ll.getPaddingRight() - widthRemoveButton - lp.leftMargin
                - lp.rightMargin - field_name_tv.getPaddingLeft()
                - field_name_tv.getPaddingRight() - field_name_cb.getPaddingLeft()
                - field_name_cb.getPaddingRight() - field_name_cb.getMeasuredWidth();

        // This is the same view as field_name_tv, because both are found by R.id.field_name_tv.
        TextView fieldName = (TextView) row.findViewById(R.id.field_name_tv);
        LinearLayout.LayoutParams fLp = (LinearLayout.LayoutParams) fieldName.getLayoutParams();
        fLp.width = rest_width;
        fieldName.setLayoutParams(fLp);

        // The checked state is set before the listener is attached, so the initial state does not
        // fire onCheckedChanged.
        field_name_cb.setChecked(((IBaseDataAware) dataSource.get(position)).getShow());
        field_name_cb.setTag(((IBaseDataAware) dataSource.get(position)));
        field_name_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == false) {
                    final IBaseDataAware obj = (IBaseDataAware) buttonView.getTag();
                    // Counts entries for this item's id, using the current field's mapping class
                    // and item class. A count above zero triggers the confirmation instead of an
                    // immediate change.
                    int count = appHelper.painManagementProxy
                            .getObjectListSizeByQuery(appHelper.getCurrentMappingClassObject(appHelper.currentField),
                                    appHelper.getCurrentClassObject(appHelper.currentField),
                                    obj.getId());

                    if (count > 0) {
                        String msg = appHelper.getResources().getQuantityString(
                                R.plurals.uncheck_list_item_confirmation, count,
                                LangMap.getMap(obj.getName()), count);
                        // The return leaves the show flag unchanged. The dialog either applies it
                        // or re-checks the box.
                        showUncheckAlert(msg, obj, field_name_cb);
                        return;
                    }
                }

                // The item is read by position rather than from the tag. When the listener is
                // built, both refer to the same object.
                IBaseDataAware obj = (IBaseDataAware) dataSource.get(position);
                if (isChecked) {
                    obj.setShow(true);
                } else {
                    obj.setShow(false);
                }

                // The contains check keeps each changed item in the list only once, however often
                // it is toggled.
                if (!appHelper.updatedFieldDataSource.contains(obj)) {
                    appHelper.updatedFieldDataSource.add(obj);
                }
                ModifyListAdapter.this.changeIndicationColor(position);
            }
        });

        // Set field available for Modification
        if (!((IBaseDataAware) dataSource.get(position)).getSystemDefault()) {
            // This is the same view as remove_btn above. It is shown here and then hidden again
            // for medications.
            ImageView remove_btn_iv = (ImageView) row.findViewById(R.id.remove_btn_iv);
            remove_btn_iv.setTag(((IBaseDataAware) dataSource.get(position)));
            remove_btn_iv.setVisibility(View.VISIBLE);

            if (dataSource.get(position) instanceof MedicationFactor
                    && ((MedicationFactor) dataSource.get(position)).isMedication) {
                remove_btn_iv.setVisibility(View.GONE);
            }
            remove_btn_iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ManageMyPainHelper.getInstance().sendClick(activity,
                            activity.getString(R.string.ga_remove_btn));
                    final IBaseDataAware obj = (IBaseDataAware) v.getTag();
                    // The same lookup as for unchecking decides between a confirmation dialog and
                    // an immediate delete.
                    int count = appHelper.painManagementProxy.getObjectListSizeByQuery(
                            appHelper.getCurrentMappingClassObject(appHelper.currentField),
                            appHelper.getCurrentClassObject(appHelper.currentField), obj.getId());

                    if (count > 0) {
                        String fld = appHelper.currentField;
                        // The count is passed once as the plural quantity and again as the first
                        // format argument, followed by the field name and the item name.
                        String msg = appHelper
                                .getResources()
                                .getQuantityString(R.plurals.delete_custom_value_confirmation,
                                        count, count, fld, obj.getName());
                        showDeleteAlert(msg, obj);
                    } else {
                        // With no matching entries, the item is deleted without a dialog.
                        deleteAndRefresh(obj);
                    }
                }
            });
            fieldName.setTag(((IBaseDataAware) dataSource.get(position)));

            fieldName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d("test", "edit clicked "
                            + activity.getIntent().getSerializableExtra("medication"));
                    IBaseDataAware obj = (IBaseDataAware) v.getTag();
                    ManageMyPainHelper.getInstance().sendClick(activity,
                            activity.getString(R.string.ga_modify_field_name, obj.getName()));
                    // The count is computed for every tap but only passed on in the branch that
                    // calls startEditListItemActivity.
                    int count = appHelper.painManagementProxy.getObjectListSizeByQuery(
                            appHelper.getCurrentMappingClassObject(appHelper.currentField),
                            appHelper.getCurrentClassObject(appHelper.currentField), obj.getId());
                    // Medications open MyProfileActivity with the medication name. Other items
                    // open the list-item editor when the host intent has no "medication" extra;
                    // otherwise they open AddPainConditionActivity.
                    if (obj instanceof MedicationFactor
                            && ((MedicationFactor) obj).isMedication == true) {
                        Intent intent = new Intent(activity, MyProfileActivity.class);
                        intent.putExtra("extra_medication", obj.getName());
                        activity.startActivityForResult(intent, MyProfileActivity.REQUEST_EDIT_MEDICATION);
                    } else if (activity.getIntent().getSerializableExtra("medication") == null) {
                        ((ModifyListActivity) activity).startEditListItemActivity(obj.getName(),
                                count);
                    } else {
                        Intent intent = new Intent(activity, AddPainConditionActivity.class);
                        intent.putExtra("action", 1);
                        // The item at this position is cast to PainCondition, so in this mode the
                        // adapter's items must be pain conditions.
                        intent.putExtra("pain", (PainCondition) getItem(position));
                        intent.putExtra("location", position);
                        intent.putExtra("fromMedication", true);
                        activity.startActivityForResult(intent, STD_REQUEST_CODE);
                    }
                }
            });
            // Only non-system-default rows get the indication color applied here. The checkbox
            // listener applies it again after each change.
            changeIndicationColor(position);
        }

        fieldName.setText(LangMap.getMap(((IBaseDataAware) dataSource.get(position)).getName()));
        fieldName.setTextColor(Color.BLACK);

        return row;
    }

    /***
     * UI for showing uncheck alert
     * 
     * @param errorMsg
     */
    protected void showUncheckAlert(String errorMsg, final IBaseDataAware obj,
            final CheckBox field_name_cb) {
        // The dialog cannot be cancelled, so the user must answer Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(errorMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                obj.setShow(false);
                                if (!appHelper.updatedFieldDataSource.contains(obj)) {
                                    appHelper.updatedFieldDataSource.add(obj);
                                }
                                // The handler has no row position, so the item's current index is
                                // found with indexOf.
                                changeIndicationColor(dataSource.indexOf(obj));
                            }
                        }).setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Re-checking the box fires the checkbox listener with isChecked true.
                        // That sets show back to true and records the item as changed.
                        field_name_cb.setChecked(true);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /***
     * UI for confirmation of data deletion.
     * 
     * @param errorMsg
     */
    protected void showDeleteAlert(String errorMsg, final IBaseDataAware object) {
        // Like the uncheck dialog, this one can only be closed with Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(errorMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_button_text,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // On Yes, the entries tied to this item's id are updated through
                                // the proxy before the item is deleted. The app is then marked
                                // changed and AccountsUtil.syncCTRL is called.
                                appHelper.painManagementProxy.setRecordUpdatedByCustomEntry(
                                        appHelper.getCurrentMappingClassObject(appHelper.currentField), appHelper
                                                .getCurrentClassObject(appHelper.currentField),
                                        object.getId());
                                deleteAndRefresh(object);
                                dialog.cancel();
                                appHelper.setChanged(true);
                                AccountsUtil.syncCTRL(activity, false);
                            }
                        }).setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Which branch runs depends on whether the activity mediator holds a medication. Without one,
	 * the field is deleted from storage and from each in-memory list. With one, the item is
	 * removed as a pain condition from the temporary profile and from the mediator's added
	 * conditions.
	 */
	protected void deleteAndRefresh(IBaseDataAware object) {
		if (((ModifyListActivity) activity).activityMediator.medication == null) {
			appHelper.painManagementProxy.deleteField(appHelper.getCurrentClassObject(appHelper.currentField), object);
            ModifyListActivity ac = (ModifyListActivity) activity;
            ((ModifyListActivity) activity).deleteFields.add(object.getClass().getSimpleName() + "::" + object.getName());
            Intent result = new Intent();
            // The result array is rebuilt from all of deleteFields on each call, so the activity
            // result lists every deletion made so far.
            result.putExtra("delete_fields",
                ((ModifyListActivity) activity).deleteFields.toArray(new String[]{}));
            ((ModifyListActivity) activity).setResult(Activity.RESULT_OK, result);
			// The item is removed from the helper's current list, this adapter's list and the
			// pending-updates list, so it is not saved again as an update.
			appHelper.currentFieldDataSource.remove(object);
			dataSource.remove(object);
            appHelper.updatedFieldDataSource.remove(object);
            appHelper.datasetChanged();
            // Any exception from the mediator's refresh is ignored, so refreshData below still
            // runs.
            try {
                ((ModifyListActivity) activity).activityMediator.datasetChanged();
            } catch (Exception e) {}
			ac.refreshData();
		} else {
			// The temporary profile is loaded once, on first need; later removals change the same
			// object.
			if (ProfileOptionsProxy.tempProfile == null)
				ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(activity);
            ProfileOptionsProxy.tempProfile.getPainConditions().remove(object);
            ((ModifyListActivity) activity).activityMediator.addedConditions.remove((PainCondition)object);
            (((ModifyListActivity) activity).activityMediator).datasetChanged();
			((ModifyListActivity) activity).someFieldChanged = true;
		}
	}
}
