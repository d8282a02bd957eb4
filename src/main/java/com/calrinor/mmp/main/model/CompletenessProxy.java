/*
 * Fetches the signed-in user's profile from the server in the background and reports its
 * completeness score through the "main_module" facade. updateCompleteness starts a
 * GetCompletenessAsync only when GeneralUtils.isInternet reports a connection. The task shows a
 * blocking progress dialog, downloads the profile with the helper's token, stores it and its
 * credits count through AccountsUtil, and then posts "fetch_completeness_result_notification". The
 * error field is shared between the two threads of the task: doInBackground sets it and
 * onPostExecute reads it to choose which notification to send.
 */
package com.calrinor.mmp.main.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.ServerResponseException;
import com.calrinor.mmp.sync.UserProfile;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.GeneralUtils;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CompletenessProxy extends Proxy {

    private Context context;
    private ProgressDialog mProgressDialog;
    /**
     * Outcome code of the last fetch: 0 is success, -1 means the server returned no profile, and
     * any other value is the code carried by a ServerResponseException.
     */
    private int error = 0;
    private ManageMyPainHelper appHelper;

    public CompletenessProxy(String proxyName, Context con) {
        super(proxyName);
        context = con;
        appHelper = ManageMyPainHelper.getInstance();
    }

    /**
     * With no connection nothing runs, so listeners receive no notification at all, not even the
     * -1 error one.
     */
    public void updateCompleteness() {
        if (GeneralUtils.isInternet(context))
            new GetCompletenessAsync().execute();
    }

    class GetCompletenessAsync extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Held in a field so that onPostExecute, which runs later on the UI thread, can
            // dismiss it.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.retrieve_user));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            NetworkWorker networkWorker = NetworkWorker.getInstance(context);
            // Stays 0 when the fetch fails; error then says why. A fetch before this one leaves
            // no error behind.
            int completeness = 0;
            error = 0;
            try {
                UserProfile userProfile = networkWorker.getUserProfile(appHelper.getToken());

                if (userProfile == null) {
                    error = -1 ;
                }
                else {
                    // The profile is saved locally before completeness is read, so code that later
                    // reads AccountsUtil sees the same profile this score came from.
                    AccountsUtil.setUserProfile(context, userProfile);
                    AccountsUtil.setCreditsCount(context, userProfile.getCreditsCount());
                    completeness = userProfile.getCompleteness();
                }
            } catch (ServerResponseException e) {
                error = e.getErrorCode();
                e.printStackTrace();
            }
            return completeness;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any exception thrown by dismiss is swallowed so that the notifications below are
            // still sent.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                }
                catch (Exception ex) {
                }
            }
            // The result is only posted while a profile is being edited; on error only a
            // notification with -1 and the error message is sent.
            if (ProfileOptionsProxy.tempProfile != null && error == 0) {
                ProfileOptionsProxy.tempProfile.setCompleteness(result);
                MainFacade.getInst("main_module").sendNotification("fetch_completeness_result_notification", result);
            }

            if (error != 0) {
                MainFacade activityFacade = MainFacade.getInst("main_module");
                // The message text comes from ServerResponseException built from the stored code,
                // so the -1 case and real server codes share this single path.
                activityFacade.sendNotification("fetch_completeness_result_notification", -1, new ServerResponseException(error, context).getMessage());
            }
        }
    }
}
