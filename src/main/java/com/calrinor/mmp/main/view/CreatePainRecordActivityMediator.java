/*
 * Runs the screen that creates or edits a pain record. The constructor picks the record: for an
 * update it takes appHelper.currentRecord and keeps a copy in oldRecord; otherwise it reuses or
 * creates the static newRecord and stamps its type, time and device id. init draws the accordion
 * sections for that record and wires the save button. datasetChanged refreshes and resizes the
 * list that matches appHelper.currentField. Saving posts "create_pain_record_notification" through
 * saveHandler. The reply, "record_creation_status_notification", then decides between clearing the
 * record and returning, or showing an error.
 */
package com.calrinor.mmp.main.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListAdapter;
import com.calrinor.mmp.component.sectiondrawer.RecordAccordionDrawer;
import com.calrinor.mmp.component.sectiondrawer.SectionDrawer;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.CreatePainRecordActivity;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.util.FirstImpression;

import java.util.Calendar;
import java.util.Date;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class CreatePainRecordActivityMediator extends Mediator {
    public static final String TAG = "CreatePainRecordActivityMediator";
    ProgressDialog progressDialog;
    /**
     * datasetChanged calls getAdapter on one of these, so the list matching the current field must
     * be assigned, and must have a FieldListAdapter, before it runs.
     */
    public ListView location_lv, symptom_lv, agg_factor_lv, all_factor_lv, character_lv, environment_lv;
    ScrollView accordion_sv;
    FieldListAdapter adapter;
    /**
     * Static, so the record outlives this mediator: a new screen reuses whatever is left here, and
     * it is cleared only once the record has been stored.
     */
    public static PainRecord newRecord;
    public boolean isUpdate;
    public PainRecord oldRecord;


    /**
     * Set by datasetChanged. Together with isUpdate, it lets save proceed without consulting
     * isValidRecord.
     */
    private boolean changed = false;


    /**
     * The no-argument Handler binds to the Looper of the thread that builds the mediator, so the
     * notification is sent on that thread in a later message rather than inside the save call
     * itself.
     */
    public Handler saveHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Message 0, sent only by saveRecord, is the single one acted on; it carries no
                // record, so the static newRecord is read when the message is handled.
                case 0:
                    sendNotification(
                            "create_pain_record_notification",
                            newRecord);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Field initializers run after super() returns, so viewComponent is already set when
     * getActivity is called here.
     */
    ManageMyPainHelper appHelper = getActivity().appHelper;

    public CreatePainRecordActivityMediator(String mediatorName,
                                            Object viewComponent) {
        super(mediatorName, viewComponent);
        // The mediator registers itself on the helper and on the activity so that both can call
        // back into it, for example datasetChanged and save.
        appHelper.createRecordMediator = this;
        getActivity().mediator = this;
        isUpdate = getActivity().getIntent().getBooleanExtra("isUpdate",
                false);
        if (isUpdate) {
            newRecord = appHelper.currentRecord;
            oldRecord = new PainRecord();
            // populateTargetRecord fills oldRecord from newRecord; this snapshot is what
            // isValidRecord later compares the edited record against.
            oldRecord = appHelper.populateTargetRecord(newRecord, oldRecord);
            // The record is flagged only when it has a length-of-pain type or a positive length
            // value.
            if (newRecord.lengthOfPainType != null
                    || newRecord.lengthOfPainValue > 0)
                newRecord.isUpdate = true;
        } else {
            // A new record still held in the static field is kept, along with its fields and time;
            // a stored one (left there by an edit) is not.
            if (newRecord == null || newRecord.id > 0) {
                newRecord = new PainRecord();
            }
            newRecord.type = appHelper.getProperty("record_type_record");
            if (newRecord.getRecordTime() == null) {
                newRecord.setRecordTime(new Date(Calendar.getInstance().getTimeInMillis()));
            }
            // The device id is rewritten on every new-record screen, including when a leftover
            // record is reused.
            newRecord.deviceId = appHelper.getDeviceIdLong();
        }
        accordion_sv = (ScrollView) getActivity().findViewById(
                R.id.accordion_sv);

    }

    public CreatePainRecordActivity getActivity() {
        return (CreatePainRecordActivity) viewComponent;
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    public void datasetChanged() {
        changed = true;
        ListView lv;
        // Matching ignores case; a field that matches none of these names falls back to the
        // aggravating-factor list.
        if (appHelper.currentField
                .equalsIgnoreCase(appHelper.getProperty("location"))) {
            lv = location_lv;
        } else if (appHelper.currentField.equalsIgnoreCase(appHelper
                .getProperty("symptom"))) {
            lv = symptom_lv;
        } else if (appHelper.currentField.equalsIgnoreCase(appHelper
                .getProperty("character"))) {
            lv = character_lv;
        } else if (appHelper.currentField.equalsIgnoreCase(appHelper
                .getProperty("environment")))
            lv = environment_lv;
        else if (appHelper.currentField.equalsIgnoreCase(appHelper
                .getProperty("alleviating_factor")))
            lv = all_factor_lv;
        else if (appHelper.currentField.equalsIgnoreCase(appHelper
                .getProperty("aggravating_factor")))
            lv = agg_factor_lv;
        else
            lv = agg_factor_lv;
        FieldListAdapter adapter;
        adapter = (FieldListAdapter) lv.getAdapter();
        adapter.clear();
        adapter.notifyDataSetChanged();
        // The adapter is emptied and notified before the new source is set, so the list never
        // shows old rows against the new data.
        adapter.setDataSource(appHelper.currentFieldDataSource);
        if (adapter.getCount() > 0) {
            // The height is set to (count + medicineCount) rows of field_row_height, and
            // medicineCount starts at 1. For example, 3 alleviating factors with 1 medication give
            // medicineCount 2 and a height of 5 rows; other fields always get count + 1 rows.
            int medicineCount = 1;
            if (appHelper.currentField.equalsIgnoreCase(appHelper
                    .getProperty("alleviating_factor"))) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((AlleviatingFactor) adapter.getItem(i)).isMedication)
                        medicineCount++;
                }
            } else if (appHelper.currentField.equalsIgnoreCase(appHelper
                    .getProperty("aggravating_factor"))) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((AggravatingFactor) adapter.getItem(i)).isMedication)
                        medicineCount++;
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) ((adapter.getCount() + medicineCount) * getActivity()
                            .getResources().getDimension(
                                    R.dimen.field_row_height)));
            lv.setLayoutParams(params);
        }
        adapter.notifyDataSetChanged();
        lv.invalidateViews();
        lv.requestLayout();

    }

    public void saveRecord() {
        // RESULT_OK is set before the server or database confirms the save, so the result stays OK
        // even if the save later fails.
        getActivity().setResult(Activity.RESULT_OK);
        saveHandler.sendEmptyMessage(0);
    }

    public void init() {

        // The proxy is looked up by class name only on the first call and is then cached on the
        // helper.
        if (appHelper.painManagementProxy == null) {
            appHelper.painManagementProxy = (PainManagementProxy) getFacade()
                    .retrieveProxy(PainManagementProxy.class.getName());
        }

        SectionDrawer.getInstance(RecordAccordionDrawer.class).drawSection(getActivity(), this, newRecord, false);

        // The activity's progressDialog must already exist here; it is cancelled once the sections
        // are drawn.
        if (getActivity().progressDialog.isShowing())
            getActivity().progressDialog.cancel();

        getActivity().findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_save));
                getActivity().saveChanges();
            }
        });
    }

    public void save() {
        // An edited record with a list change always saves. Otherwise isValidRecord decides, and
        // if it rejects the record the user is told there is nothing to save.
        if ((changed && isUpdate) || appHelper.isValidRecord(isUpdate, newRecord, oldRecord)) {
            saveRecord();
        } else {
            Toast.makeText(getActivity(), R.string.nothing_to_save_confirmation, Toast.LENGTH_LONG).show();
        }
    }

    public String[] listNotificationInterests() {
        String[] interests = {"record_creation_status_notification"};

        return interests;
    }

    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
        if (notification.getName().equalsIgnoreCase("record_creation_status_notification")) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();

            // The notification type carries the outcome as text; anything other than "true"
            // (ignoring case) counts as failure.
            if (notification.getType().equalsIgnoreCase("true")) {
                // Cleared so the next new record starts from a fresh PainRecord; after a failure
                // the record stays for the next save.
                newRecord = null;
                // The toast, the changed flag and the return all wait until FirstImpression calls
                // onCompleted.
                FirstImpression.afterFirstRecordCreated(getActivity(),
                        new FirstImpression.OnCompletedListener() {
                            @Override
                            public void onCompleted() {
                                Toast.makeText(getActivity(), R.string.add_record_success_message, Toast.LENGTH_LONG).show();
                                appHelper.setChanged(true);
                                backToPreviousActivity();
                            }
                        });
            } else {
                Toast.makeText(getActivity(),
                        R.string.error_during_process, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void backToPreviousActivity() {
        Intent myIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, myIntent);
        // The result is set with an empty intent before doSyncOnChanges, so the caller sees
        // RESULT_OK however the sync goes.
        getActivity().doSyncOnChanges();
    }
}
