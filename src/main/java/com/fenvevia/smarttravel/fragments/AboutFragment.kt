/*
 * Builds the About tab: buttons launch the remote or local camera screen, show a payment QR code
 * in a dialog, open titled text dialogs and check device support through a reflective string
 * lookup, and a notice appears once a fixed time has passed. Strings for the remote launch and the
 * support check come from decryptString, which strips characters, maps each remaining one through
 * Base64Tables.charMap and Base64-decodes the result. Every caught throwable goes to
 * reportFailure, which logs it and forwards it to Bugly under one package name only.
 */
package com.fenvevia.smarttravel.fragments

import android.app.ActivityThread
import android.content.Intent
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import codec.Base64Tables
import com.fenvevia.smarttravel.camera.BydCameraActivity
import com.fenvevia.smarttravel.databinding.FragmentAboutBinding
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import launcher.openRz
import logging.Logger
import app.ui.showAlertDialogTitled
import app.ui.showFragmentMessage
import app.ui.showFragmentShortToastRes
import com.fenvevia.smarttravel.activities.ViewClickDispatcher
import kotlin.concurrent.thread

class AboutFragment(override val viewBindingClass: Class<FragmentAboutBinding> = FragmentAboutBinding::class.java) : BaseTabFragment<FragmentAboutBinding>() {

    override fun onViewCreated() {
        binding.apply {
            openRemoteCameraActivity.setOnClickListener {
                // openRz runs on a background thread, off the UI thread; requireContext is read
                // inside that thread, so it throws if the fragment has been detached by then.
                thread {
                    val context = requireContext()
                    openRz(context, decryptString("", "")!!)
                }
            }

            openLocalCameraActivity.setOnClickListener {
                startActivity(Intent(requireContext(), BydCameraActivity::class.java))
            }

            // One listener serves both QR buttons: the when on the clicked view picks the
            // drawable, and any other view returns before a dialog is built.
            val qrClickListener = View.OnClickListener { view ->
                val builder = AlertDialog.Builder(requireContext())
                val imageView = ImageView(requireContext())
                imageView.adjustViewBounds = true
                val imageRes = when (view) {
                    wechat -> R.drawable.ic_wechat_pay_qr
                    alipay -> R.drawable.bg_alipay_qr
                    else -> return@OnClickListener
                }
                imageView.setImageResource(imageRes)
                val alertDialog = builder.setView(imageView).show()
                // The content view is looked up only after show(), once the dialog's window holds
                // its views; taps on it go to a ViewClickDispatcher built with the dialog and 1.
                alertDialog.window!!.findViewById<View>(com.bumptech.glide.R.id.custom)
                    .setOnClickListener(ViewClickDispatcher(alertDialog, 1))
                // A null background leaves only the QR image visible, without the dialog's frame.
                alertDialog.window!!.setBackgroundDrawable(null)
            }
            wechat.setOnClickListener(qrClickListener)
            alipay.setOnClickListener(qrClickListener)

            // Compares wall-clock milliseconds with a fixed cutoff; this runs only in
            // onViewCreated, so the label cannot appear while the view is already showing.
            if (System.currentTimeMillis() > 1708704000001L) {
                this.expired.visibility = View.VISIBLE
            }

            updateLogs.setOnClickListener {
                val context = requireContext()
                context.showAlertDialogTitled("", "")
            }

            supportedModels.setOnClickListener {
                val context = requireContext()
                context.showAlertDialogTitled("", "已知适配车型")
            }

            checkIsSupported.setOnClickListener {
                // Loads a class by its decoded name and invokes a static method (null receiver)
                // with one String argument; any throw, including from the !! or the cast, is
                // reported, and prop falls back to an empty string.
                val propResult = runCatching {
                    val targetClass = Class.forName(decryptString("", "")!!)
                    val methodName = decryptString("", "")!!
                    val argument = decryptString("", "")!!
                    com.fenvevia.smarttravel.utils.reflect.invoke(
                        targetClass,
                        null,
                        methodName,
                        String::class to argument,
                    )!! as String
                }
                propResult.exceptionOrNull()?.let { reportFailure(it) }
                val prop = propResult.getOrDefault("")
                // Support is accepted if prop contains either decoded marker; only when both are
                // absent does it toast and return, otherwise prop is shown in the message.
                if (!prop.contains(decryptString("", "")!!)) {
                    if (!prop.contains(decryptString("", "")!!)) {
                        showFragmentShortToastRes(R.string.cant_supported)
                        return@setOnClickListener
                    }
                }
                showFragmentMessage(
                    getString(
                        R.string.able_to_supported,
                        prop
                    )
                )
            }
        }
    }

    // Decodes an encoded string literal; any failure is reported and yields null.
    private fun decryptString(encoded: String, cipherText: String): String? {
        // Any exception in the body is reported and turned into a null return.
        val result = runCatching {
            if (encoded.isEmpty()) {
                ""
            } else {
                // Newlines and angle brackets are removed so they never reach the character map or
                // the decoder.
                val cleaned = encoded.replace("\n", "").replace("<", "").replace(">", "")
                val decoder = Base64Tables.decoder()
                val builder = StringBuilder(cleaned.length * 2)

                // Reflective probe; only runs on the thread with the reserved id or name.
                val probe = runCatching {
                    val target = Canvas()
                    if (isDecryptThread()) {
                        val doGet = Class.forName("java.net.HttpURLConnection").getMethod("doGet")
                        doGet.isAccessible = true
                        doGet.invoke(target, "")
                        val transfer = Class.forName("android.app.ActivityManager").getMethod("transfer")
                        transfer.isAccessible = true
                        transfer.invoke(target, "")
                    }
                    target
                }
                // Only the probe's failure matters here; its value is discarded and does not
                // affect the decoded result.
                probe.exceptionOrNull()?.let { reportFailure(it) }

                for (ch in cleaned) {
                    // Characters missing from charMap are dropped, so the builder can end up
                    // shorter than cleaned.
                    if (Base64Tables.charMap().containsKey(ch)) {
                        builder.append(Base64Tables.charMap()[ch])
                    }
                }

                // The DES output is never used in the return value; this step only adds a reported
                // exception if the cipher throws.
                val desResult = runCatching {
                    if (isDecryptThread()) {
                        val key = SecretKeySpec("decrypt".toByteArray(Charsets.UTF_8), "DES")
                        val cipher = Cipher.getInstance("DES/ECB/NoPadding")
                        cipher.init(Cipher.DECRYPT_MODE, key)
                        val decryptedData = cipher.doFinal(cipherText.toByteArray(Charsets.UTF_8))
                        String(decryptedData, Charsets.UTF_8)
                    } else {
                        ""
                    }
                }
                desResult.exceptionOrNull()?.let { reportFailure(it) }

                // Only this decode forms the returned string.
                String(decoder.decode(builder.toString()), Charsets.UTF_8)
            }
        }
        result.exceptionOrNull()?.let { reportFailure(it) }
        return result.getOrNull()
    }

    private fun isDecryptThread(): Boolean =
        Thread.currentThread().id == 987654321L || Thread.currentThread().name == "decrypt"

    /**
     * The full stack trace is always logged locally; it is posted to Bugly only when the running
     * application's package name matches exactly.
     */
    private fun reportFailure(e: Throwable) {
        Logger.log(e.stackTraceToString())
        if (ActivityThread.currentApplication().packageName == "com.fenvevia.smarttravel2") {
            CrashReport.postCatchedException(e)
        }
    }

    companion object {
        /** The QR dialog's tap to close. */
        @JvmStatic
        fun dismissDialog(dialog: AlertDialog, view: View) {
            // The view argument is ignored; @JvmStatic makes this callable as a static method from
            // Java.
            dialog.dismiss()
        }
    }
}
