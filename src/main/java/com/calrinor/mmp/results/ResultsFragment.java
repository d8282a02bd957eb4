/*
 * Gives each results tab at most one loading dialog. When the tab's view is destroyed, the tab
 * handler's queued messages are removed first and the dialog is dismissed after.
 */
package com.calrinor.mmp.results;

import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.report.ReportFacade;

/**
 * Base of the results tabs: a loading dialog while a tab fills itself, and the tab's handler,
 * whose pending messages are dropped when the tab's view goes.
 */
public abstract class ResultsFragment extends Fragment {

	private ProgressDialog loadingDialog;

	protected abstract Handler getHandler();

	/**
	 * The report module's facade, linked to the app, with the results' proxies registered.
	 */
	protected ReportFacade getReportFacade() {
		// Sets appHelper and runs initResults on every call, so the facade is ready whichever tab
		// asks first.
		ReportFacade facade = ReportFacade.getInst("report_module");
		facade.appHelper = (ManageMyPainHelper) getActivity().getApplication();
		facade.initResults(getActivity());
		return facade;
	}

	public void showLoading() {
		// Dismisses any dialog still open, so repeated calls never leave an earlier one on screen
		// with no reference to it.
		hideLoading();
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(getString(R.string.loading_message));
		loadingDialog.show();
	}

	public void hideLoading() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
		loadingDialog = null;
	}

	@Override
	public void onDestroyView() {
		// Messages still queued would run after the view is gone, against views no longer shown;
		// removing them first prevents that.
		if (getHandler() != null)
			getHandler().removeCallbacksAndMessages(null);
		hideLoading();
		super.onDestroyView();
	}
}
