package com.calrinor.mmp.main;

import android.app.Activity;

/**
 * Placeholder so the summary tab compiles: issue 7 replaces this (the filter screen).
 */
public class FilterRecordActivity extends Activity {
}
