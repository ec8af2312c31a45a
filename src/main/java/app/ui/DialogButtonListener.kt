/*
 * Dialog button listener that runs an optional callback and then dismisses the dialog.
 */
package app.ui

import android.content.DialogInterface

class DialogButtonListener(
    private val callback: (() -> Unit)?,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            // Kinds 0 and 1 require a callback, and a null one throws here before dismiss is
            // reached; other kinds skip a null callback.
            0, 1 -> {
                callback!!.invoke()
                di.dismiss()
            }

            else -> {
                callback?.invoke()
                di.dismiss()
            }
        }
    }
}
