/*
 * Opens a non-cancelable dialog showing the full text of the log file picked from a list, with
 * only a close button.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.fragment.app.FragmentActivity
import com.fenvevia.smarttravel2.R
import java.io.File

internal class LogFileDialogListener(
    private val logsPath: File,
    private val logFiles: Array<String>,
    private val activity: FragmentActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // i is the clicked item's index, so logFiles must match the list items in the same order.
        val targetFile = File(logsPath, logFiles[i])
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setTitle(targetFile.name)
        // Reads the whole file into memory on the calling thread.
        builder.setMessage(targetFile.readText())
        builder.setNegativeButton(R.string.close, null)
        val window = builder.show().window
        // Matches the dialog width to the activity window's width attribute, while the height
        // wraps the text.
        window?.setLayout(activity.window.attributes.width, WRAP_CONTENT)
    }
}
