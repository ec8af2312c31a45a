/*
 * Dismisses the shell test's progress dialog, then shows a confirm-only dialog in the default
 * window type: the success message when the test passed, the prompt to turn on ADB when it failed;
 * both must run on the main thread.
 */
package com.fenvevia.smarttravel.activities;

import android.app.ProgressDialog;

import app.ui.ToastDialogKt;

import com.fenvevia.smarttravel2.R;

/**
 * Outcome of GuideActivity's shell test, run on the main thread by GuideShellTestRunnable.
 */
public final class GuideShellTestResult {
    private GuideShellTestResult() {
    }

    public static void onShellTestPassed(ProgressDialog dialog, GuideActivity activity) {
        dialog.dismiss();
        ToastDialogKt.showConfirmDialog(activity, R.string.setup_successful, -1, null);
    }

    public static void onShellTestFailed(ProgressDialog dialog, GuideActivity activity) {
        dialog.dismiss();
        ToastDialogKt.showConfirmDialog(activity, R.string.please_open_adb, -1, null);
    }
}
