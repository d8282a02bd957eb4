package com.calrinor.mmp.main;

import android.app.Activity;

/**
 * Placeholder so the results screens compile: issue 4 replaces this (the record screen).
 */
public class CreatePainRecordActivity extends Activity {
}
