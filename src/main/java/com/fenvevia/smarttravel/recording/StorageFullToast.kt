/*
 * Shows the internal-storage-full string as a long toast through the current application, with no
 * activity needed.
 */
package com.fenvevia.smarttravel.recording

import android.app.ActivityThread
import com.fenvevia.smarttravel2.R
import app.ui.showLongToastRes

internal object StorageFullToast : () -> Unit {
    override fun invoke() {
        val application = ActivityThread.currentApplication()
        application.showLongToastRes(R.string.internal_storage_is_full)
    }
}
