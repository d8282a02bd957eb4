/*
 * Uploads the locally stored user profile to the server and then closes the profile screen. The
 * upload starts inside the constructor, so creating this proxy is what triggers the network call.
 * The task reads the profile from AccountsUtil and the token from ManageMyPainHelper, calls
 * NetworkWorker.updateUserProfile off the UI thread, and then shows a success or failure toast.
 * How the screen is closed depends on the context type: for an Activity,
 * FirstImpression.afterProfileFilled runs first and finishActivity is called from its callback;
 * otherwise the activity held by MyProfileActivityMediator is finished.
 */
package com.calrinor.mmp.main.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.ModifyListActivity;
import com.calrinor.mmp.main.view.MyProfileActivityMediator;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.ServerResponseException;
import com.calrinor.mmp.sync.SyncableActivity;
import com.calrinor.mmp.sync.UserProfile;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.FirstImpression;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SendUserProfileOnServerProxy  extends Proxy {
    private Context context;
    private ProgressDialog progressDialog;

    public SendUserProfileOnServerProxy(String name, Context context){
        super(name);
        this.context = context;

        // Runs once per instance; constructing a second proxy sends the profile again.
        new SendUserProfileAsyncTask().execute();
    }

    private class SendUserProfileAsyncTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.update_user_profile));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            UserProfile userProfile = AccountsUtil.getUserProfile(context);
            String token = ManageMyPainHelper.getInstance().getToken();
            NetworkWorker networkWorker = NetworkWorker.getInstance(context);
            boolean res = false;
            try {
                // A ServerResponseException leaves res false, so a server error reaches the user
                // only as the generic save-error toast.
                res = networkWorker.updateUserProfile(token, userProfile);
            } catch (ServerResponseException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (result){
                Toast.makeText(context, context.getString(R.string.my_profile_save_success), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, context.getString(R.string.my_profile_save_error), Toast.LENGTH_SHORT).show();
            }

            // Only a ModifyListActivity context clears the helper's changed flag; other contexts
            // leave it as it was.
            if (context instanceof ModifyListActivity)
                ManageMyPainHelper.getInstance().setChanged(false);

            // The screen closes whether the upload succeeded or failed. An Activity context is
            // cast to SyncableActivity, so any Activity passed to this proxy must be one.
            if (context instanceof Activity) {
                FirstImpression.afterProfileFilled(
                        (SyncableActivity) context,
                        AccountsUtil.getUserProfile(context).getCompleteness(),
                        new FirstImpression.OnCompletedListener() {
                            @Override
                            public void onCompleted() {
                                ((SyncableActivity) context).finishActivity();
                            }
                        });
            }
            else {
                getFacade();
                // For a non-activity context the screen is found through the mediator registered
                // in "main_module" under MyProfileActivityMediator's class name; that mediator
                // must be registered, or the cast result is null.
                Facade activityFacade = Facade.getInstance("main_module");
                MyProfileActivityMediator mediator = (MyProfileActivityMediator)activityFacade.retrieveMediator(MyProfileActivityMediator.class.getName());
                mediator.getActivity().finish();
            }
        }
    }
}
