/*
 * Shows one pain record and lets the user edit, duplicate or delete it. onCreate shows a progress
 * dialog and posts message 0 to startHandler, which asks the main facade to display the record
 * details. Duplicating copies the shared current record and saves the copy on a background thread,
 * then returns to the UI thread to sync and confirm. Deleting asks first and closes the screen
 * afterwards. While the screen exists, it is the process-wide uncaught exception handler, which
 * schedules a restart through the splash screen and ends the process.
 */
package com.calrinor.mmp.results;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.CreatePainRecordActivity;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.SplashActivity;
import com.calrinor.mmp.sync.SyncableActivity;

import java.util.Date;

public class ViewPainRecordActivity extends SyncableActivity implements Thread.UncaughtExceptionHandler

{

    ManageMyPainHelper appHelper;
    private final String TAG = getClass().getSimpleName();
    /**
     * First holds the loading dialog from onCreate. Each duplicate replaces it with a new dialog,
     * and the duplicate thread cancels whichever one is held when it finishes.
     */
    public ProgressDialog progressDialog;
    /** The default handler this screen replaced; it is put back when the screen goes. */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the default handler for every thread in the process, not only for this
        // activity, until onDestroy.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        setContentView(R.layout.screen_layout_view_pain_record);
        appHelper = (ManageMyPainHelper) getApplication();
        setTitle(getString(R.string.results_tab_records_header));
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_message));
        progressDialog.show();
        Message msg = new Message();
        msg.what = 0;
        // The record details are requested 100 ms later through startHandler, after the layout and
        // progress dialog are set up.
        startHandler.sendMessageDelayed(msg, 100);
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ManageMyPainHelper.getInstance().sendClick(ViewPainRecordActivity.this, getString(R.string.ga_edit));
                startEditRecordActivity();
            }
        });
        findViewById(R.id.go_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ManageMyPainHelper.getInstance().sendClick(ViewPainRecordActivity.this, getString(R.string.ga_go_back));
                onBackPressed();
            }
        });

    }

    public void startEditRecordActivity() {
        final Intent myIntent = new Intent(this, CreatePainRecordActivity.class);
        myIntent.putExtra("isUpdate", true);
        // This screen finishes right after starting the editor, so the editor takes its place
        // instead of returning here.
        startActivityForResult(myIntent, 0);
        finish();
    }

    private void startApplication() {
        MainFacade activityFacade = MainFacade.getInst("main_module");
        // The main facade loads and shows the details of the current record on this activity.
        activityFacade.sendNotification("view_pain_record_details_notification", this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_item_layout_view_record, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.duplicate_record_mi) {
            ManageMyPainHelper.getInstance().sendOptionSelect(this, getString(R.string.ga_option_duplicate_record));
            final MainFacade activityFacade = MainFacade.getInst("main_module");
            // A copy of the shared current record, so the changes below leave the shown record as it is.
            final PainRecord record = appHelper.populateTargetRecord(appHelper.currentRecord, new PainRecord());

            Log.v(TAG, "Duplicating " + record.type);
            // The copy gets the current time as its create, update and record time, so it is
            // listed as a new entry made now.
            record.setCreateDate(new Date().getTime());
            record.setUpdateDate(record.getCreateDate());
            record.setRecordTime(new Date(record.getCreateDate()));
            record.id = 0; // clear out this record's id
            record.idOnServer = 0; // clear out the server id
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.duplicating_record_message));
            progressDialog.show();
            // Saving and refetching run off the UI thread. Only the sync, the dialog cancel and
            // the toast go back to it through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "Processing " + record.type + " " + record.id + " with a server ID of " + record.idOnServer);
                    // Duplicate pain record.
                    activityFacade.sendNotification("create_pain_record_notification", record);
                    MainFacade.getInst("main_module").sendNotification("fetch_pain_record_notification", ViewPainRecordActivity.this);

                    // Marks the shared helper as changed before the sync starts on the UI thread.
                    ManageMyPainHelper.getInstance().setChanged(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Tell SyncableActivity that the backend has changed.
                            doSyncOnChanges();
                            progressDialog.cancel();
                            Toast.makeText(ViewPainRecordActivity.this, R.string.duplicate_record_success_message, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }).start();

        } else if (item.getItemId() == R.id.delete_record_mi) {
            ManageMyPainHelper.getInstance().sendOptionSelect(this, getString(R.string.ga_option_delete_record));
            // The record is deleted only after the user confirms in the dialog.
            showAlert(R.string.delete_record_confirmation);
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation sets tab index 4 on the shared helper before leaving.
            appHelper.targetTabIndex = 4;
            onUpPressed();
        } else {
            // Any other item goes to the base class, which decides the return value.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showAlert(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back or a tap outside. Yes deletes through the main
        // facade, refetches records and closes this screen; No only closes the dialog.
        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainFacade.getInst("main_module").sendNotification("delete_pain_record_notification");
                Toast.makeText(ViewPainRecordActivity.this, R.string.delete_record_success_message,
                        Toast.LENGTH_LONG).show();
                MainFacade.getInst("main_module").sendNotification("fetch_pain_record_notification", ViewPainRecordActivity.this);
                dialog.cancel();
                finish();
            }
        }).setNegativeButton(R.string.no_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onAfterSync() {
    }

    @Override
    protected void onDestroy() {
        // Restores the earlier handler only if this activity is still the default, so a handler
        // installed later by other code is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == this)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }

    public Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles only what 0 and ignores other values.
            switch (msg.what) {
            case 0:
                startApplication();
                break;
            }
        }
    };

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs the failing activity class name and the stack trace; the earlier handler is not
        // called.
        Log.e("ManageMyPainHelper", "in uncaughtException .. Activity....." + getLocalClassName());
        e.printStackTrace();

        // Restart the app through the splash screen
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm 1 ms ahead fires SplashActivity's pending intent after System.exit ends the
        // process with status 2.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, SplashActivity.pendingIntent);
        System.exit(2);

    }

}
