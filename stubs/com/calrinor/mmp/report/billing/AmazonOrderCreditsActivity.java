/*
 * Stand-in for the Amazon store's credit order screen (the store and its billing library cannot be
 * had): like the Google Play stand-in, the store answers unpaid and the screen ends RESULT_CANCELED.
 */
package com.calrinor.mmp.report.billing;

public class AmazonOrderCreditsActivity extends PlayOrderCreditsActivity {
}
