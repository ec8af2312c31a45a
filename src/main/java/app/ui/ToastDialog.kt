/*
 * Toast and alert-dialog helpers for contexts and fragments. Every dialog helper funnels into
 * createAlertDialog, which builds a non-cancelable dialog. The resource variant resolves strings
 * first, and the fragment variants get the context from requireContext, which throws when the
 * fragment is detached.
 */
package app.ui

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.fenvevia.smarttravel2.R

fun showLongToast(application: Application, message: String) {
    Toast.makeText(application, message, Toast.LENGTH_LONG).show()
}

fun Context.showLongToastRes(@StringRes messageId: Int) {
    Toast.makeText(this, messageId, LENGTH_LONG).show()
}

fun Context.createAlertDialogRes(
    @StringRes messageId: Int,
    @StringRes titleId: Int,
    windowType: Int,
    onCancel: (() -> Unit)?,
    onConfirm: (() -> Unit)?
): AlertDialog {
    val message = this.getString(messageId)
    val title = this.getString(titleId)
    return createAlertDialog(message, title, windowType, onCancel, onConfirm)
}

fun Context.createAlertDialog(
    message: String,
    title: String,
    windowType: Int,
    onCancel: (() -> Unit)?,
    onConfirm: (() -> Unit)?
): AlertDialog {
    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setTitle(title)
    builder.setMessage(message)
    val dialog: AlertDialog
    // Without onConfirm, only a confirm button with no listener is shown. With it, confirm uses
    // kind 1 and a cancel button uses kind 2, which tolerates a null onCancel.
    if (onConfirm == null) {
        builder.setPositiveButton(R.string.confirm, null)
    } else {
        builder.setPositiveButton(R.string.confirm, DialogButtonListener(onConfirm, 1))
        builder.setNegativeButton(R.string.cancel, DialogButtonListener(onCancel, 2))
    }
    // A non-negative windowType is set on the window after create and before show; -1 shows a
    // normal dialog.
    if (windowType > -1) {
        dialog = builder.create()
        dialog.window!!.setType(windowType)
        dialog.show()
    } else {
        dialog = builder.show()
    }
    return dialog
}

fun Context.showConfirmDialog(
    @StringRes messageId: Int,
    windowType: Int = -1,
    onConfirm: (() -> Unit)? = null
) {
    // No cancel callback is passed, so when onConfirm is given, the cancel button only dismisses
    // the dialog.
    val onCancel: (() -> Unit)? = null
    createAlertDialogRes(messageId, R.string.tips, windowType, onCancel, onConfirm)
}

fun Context.showAlertDialogTitled(
    message: String,
    title: String = this.getString(R.string.tips),
    windowType: Int = -1
) {
    val onCancel: (() -> Unit)? = null
    val onConfirm: (() -> Unit)? = null
    createAlertDialog(message, title, windowType, onCancel, onConfirm)
}

fun Fragment.showFragmentConfirm(@StringRes messageId: Int, onConfirm: (() -> Unit)? = null) {
    val context = requireContext()
    val onCancel: (() -> Unit)? = null
    context.createAlertDialogRes(messageId, R.string.tips, -1, onCancel, onConfirm)
}

fun Fragment.showFragmentMessage(message: String) {
    val context = requireContext()
    val onCancel: (() -> Unit)? = null
    val onConfirm: (() -> Unit)? = null
    context.createAlertDialog(message, getString(R.string.tips), -1, onCancel, onConfirm)
}

fun Context.showShortToastRes(@StringRes messageId: Int) {
    Toast.makeText(this, messageId, LENGTH_SHORT).show()
}

fun Context.showShortToast(message: String) {
    Toast.makeText(this, message, LENGTH_SHORT).show()
}

fun Fragment.showFragmentShortToastRes(messageId: Int) {
    requireContext().showShortToastRes(messageId)
}
