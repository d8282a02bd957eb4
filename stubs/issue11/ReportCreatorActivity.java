package com.calrinor.mmp.report;

import com.calrinor.mmp.sync.SyncableActivity;

/**
 * Placeholder, not a stand-in: it holds the place of the first commit's
 * src/main/java/com/calrinor/mmp/report/ReportCreatorActivity.java, which stays out of the build
 * until issue 11 brings it in and deletes this file. ReportFacade names the class, so without it
 * the results screens would not compile. It sits outside its package's folder so that the pom's
 * exclude of the real file (a path matched in every source root) does not drop it too.
 */
public class ReportCreatorActivity extends SyncableActivity {

	@Override
	public void onAfterSync() {
	}
}
