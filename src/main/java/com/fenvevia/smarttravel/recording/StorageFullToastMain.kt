/*
 * Shows the second internal-storage-full string as a long toast; the storage check posts it to the
 * main thread.
 */
package com.fenvevia.smarttravel.recording

import android.app.ActivityThread
import com.fenvevia.smarttravel2.R
import app.ui.showLongToastRes

internal object StorageFullToastMain : () -> Unit {
    override fun invoke() {
        val application = ActivityThread.currentApplication()
        application.showLongToastRes(R.string.internal_storage_is_full2)
    }
}
