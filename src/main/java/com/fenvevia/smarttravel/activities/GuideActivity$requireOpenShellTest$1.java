package com.fenvevia.smarttravel.activities;

import android.app.ProgressDialog;

import app.ui.ToastDialogKtKt;

import com.fenvevia.smarttravel2.R;

/**
 * Outcome of GuideActivity's shell test, run on the main thread by GuideShellTestRunnable.
 */
public final class GuideActivity$requireOpenShellTest$1 {
    private GuideActivity$requireOpenShellTest$1() {
    }

    public static void onShellTestPassed(ProgressDialog dialog, GuideActivity activity) {
        dialog.dismiss();
        ToastDialogKtKt.showConfirmDialog(activity, R.string.setup_successful, -1, null);
    }

    public static void onShellTestFailed(ProgressDialog dialog, GuideActivity activity) {
        dialog.dismiss();
        ToastDialogKtKt.showConfirmDialog(activity, R.string.please_open_adb, -1, null);
    }
}
