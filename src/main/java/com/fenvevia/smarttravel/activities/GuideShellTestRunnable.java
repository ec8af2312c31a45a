/*
 * Holds the exit code of a shell test and, when run, passes the progress dialog and activity to
 * GuideShellTestResult's passed or failed handler. The code is fixed at construction, so every run
 * of one instance reports the same outcome.
 */
package com.fenvevia.smarttravel.activities;

import android.app.ProgressDialog;

public final class GuideShellTestRunnable implements Runnable {
    public final ProgressDialog dialog;
    public final GuideActivity activity;
	public final int exitCode;

    public GuideShellTestRunnable(ProgressDialog dialog, GuideActivity activity,int exitCode) {
		this.exitCode = exitCode;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void run() {
		// Only exit code 0 counts as passed; every other value, negatives included, reports failure.
		switch (exitCode) {
			case 0 -> {
				GuideShellTestResult.onShellTestPassed(this.dialog, this.activity);
			}	
			default -> {
				GuideShellTestResult.onShellTestFailed(this.dialog, this.activity);
			}
		}
    }
}
