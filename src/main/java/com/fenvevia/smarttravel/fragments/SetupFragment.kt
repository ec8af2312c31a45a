/*
 * Builds the sentry-mode settings screen: it loads saved values from AppSettings into switches,
 * spinners and a seek bar, wires listeners that keep dependent rows enabled or visible, and writes
 * everything back to PropertyStore when Save is pressed. onViewCreated fills the controls first
 * and attaches listeners second, so the initial state fires no callbacks. The three switch
 * callbacks run through the companion handler. A shared Ref holds the checked-change listener, so
 * the handler can detach it and attach it again. Turning sentry mode on without the SystemBridge
 * check passing shows a confirm dialog that opens an activity with request code 123, and
 * onActivityResult checks the bridge again before ticking the switch.
 */
package com.fenvevia.smarttravel.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import app.bridge.SystemBridge
import app.ui.AppFlags
import app.ui.DescendingStringComparator
import app.ui.LogFileDialogListener
import app.ui.showFragmentConfirm
import app.ui.showFragmentShortToastRes
import app.ui.showShortToastRes
import logging.ErrorReporter
import com.fenvevia.smarttravel.databinding.FragmentSetupBinding
import com.fenvevia.smarttravel.services.SentryService
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import config.AppSettings
import config.PropertyStore
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The binding class is passed as a default constructor value, so the base class can inflate
 * FragmentSetupBinding without a subclass-specific factory.
 */
class SetupFragment(
    override val viewBindingClass: Class<FragmentSetupBinding> = FragmentSetupBinding::class.java
) : BaseTabFragment<FragmentSetupBinding>() {

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun initButtonStatus(binding: FragmentSetupBinding) {
        binding.sentryModeSwitch.isChecked = AppSettings.sentryModeEnabled

        binding.enableManuallyEachTimeSwitch.isChecked = AppSettings.oneOff
        binding.showLogoOnWallpaperSwitch.isChecked = AppSettings.showLogoOnWallpaper
        binding.saveToSdcardSwitch.isChecked = AppSettings.saveOnSdcard
        binding.allowCoverDriveRecordsSwitch.isChecked = AppSettings.allowCoverDriveRecords

        binding.continueRecordWhenPowerOffSwitch.isChecked =
            AppSettings.continueRecordWhenPowerOff
        binding.useSecondaryBatterySwitch.isChecked = AppSettings.useSecondaryBattery
        binding.stopWhenPowerOnSwitch.isChecked = AppSettings.stopWhenPowerOn
        binding.reduceFPSWhenPowerOffSwitch.isChecked = AppSettings.reduceFPSWhenPowerOff

        // 哨兵模式关闭时禁用其余设置项
        listOf(
            binding.enableManuallyEachTimeSwitch,
            binding.showLogoOnWallpaperSwitch,
            binding.videoDurationSpinner,
            binding.saveToSdcardSwitch,
            binding.internalMinRemainingFreeSpaceSpinner,
            binding.allowCoverDriveRecordsSwitch,
            binding.sdcardMinRemainingFreeSpaceSpinner,
            binding.continueRecordWhenPowerOffSwitch,
            binding.stopWhenPowerOnSwitch,
            binding.reduceFPSWhenPowerOffSwitch,
            binding.useSecondaryBatterySwitch,
            binding.remainingBatteryPowerSeekBar
        ).forEach { it.isEnabled = binding.sentryModeSwitch.isChecked }

        // The SD-card flag picks which free-space row appears: checked shows the cover-records and
        // SD-card rows and hides the internal one, unchecked does the reverse.
        binding.allowCoverDriveRecordRoot.visibility = if (binding.saveToSdcardSwitch.isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.internalMinRemainingFreeSpaceRoot.visibility =
            if (binding.saveToSdcardSwitch.isChecked) View.GONE else View.VISIBLE
        binding.sdcardMinRemainingFreeSpaceRoot.visibility = if (binding.saveToSdcardSwitch.isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // These four rows depend on continueRecordWhenPowerOff and use the same rule as its
        // callback below.
        binding.stopWhenPowerOnSwitchRoot.visibility = if (binding.continueRecordWhenPowerOffSwitch.isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.reduceFPSWhenPowerOffSwitchRoot.visibility =
            if (binding.continueRecordWhenPowerOffSwitch.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.useSecondaryBatterySwitchRoot.visibility =
            if (binding.continueRecordWhenPowerOffSwitch.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.remainingBatteryPowerRoot.visibility =
            if (binding.continueRecordWhenPowerOffSwitch.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // 初始化下拉框
        binding.videoDurationSpinner.setSelection(
            when (AppSettings.videoDuration) {
                60000L -> 0 // 1分钟
                180000L -> 1 // 3分钟
                300000L -> 2 // 5分钟
                600000L -> 3 // 10分钟
                else -> 0
            }
        )
        // Byte thresholds are multiples of 1073741824, e.g. 5368709120 = 5 × 1073741824 gives
        // index 1. Unknown values select index 0.
        binding.internalMinRemainingFreeSpaceSpinner.setSelection(
            when (AppSettings.internalMinRemainingFreeSpace) {
                2147483648L -> 0 // 2GB
                5368709120L -> 1 // 5GB
                10737418240L -> 2 // 10GB
                21474836480L -> 3 // 20GB
                else -> 0
            }
        )
        binding.sdcardMinRemainingFreeSpaceSpinner.setSelection(
            when (AppSettings.sdcardMinRemainingFreeSpace) {
                2147483648L -> 0 // 2GB
                5368709120L -> 1 // 5GB
                10737418240L -> 2 // 10GB
                21474836480L -> 3 // 20GB
                else -> 0
            }
        )

        binding.remainingBatteryPowerSeekBar.progress = AppSettings.minRemainingBatteryPower
        // The label is set by hand because the seek-bar listener is not attached yet and would not
        // update it.
        binding.remainingBatteryPowerTextView.text = "${binding.remainingBatteryPowerSeekBar.progress}%"
    }

    companion object {
        @JvmStatic
        fun onSwitchCheckedChanged(
            binding: FragmentSetupBinding, fragment: SetupFragment,
            flagRef: Ref.ObjectRef<SetupCheckedListener>, buttonView: CompoundButton, isChecked: Boolean
        ) {
            when (buttonView) {
                binding.sentryModeSwitch -> {
                    // Controls are enabled only when the switch is on and the bridge check passes,
                    // so a refused switch leaves them all disabled.
                    val adbEnabled = SystemBridge.isEnabled(fragment.requireContext())
                    val enabled = adbEnabled && isChecked
                    listOf(
                        binding.enableManuallyEachTimeSwitch,
                        binding.showLogoOnWallpaperSwitch,
                        binding.videoDurationSpinner,
                        binding.saveToSdcardSwitch,
                        binding.internalMinRemainingFreeSpaceSpinner,
                        binding.allowCoverDriveRecordsSwitch,
                        binding.sdcardMinRemainingFreeSpaceSpinner,
                        binding.continueRecordWhenPowerOffSwitch,
                        binding.stopWhenPowerOnSwitch,
                        binding.reduceFPSWhenPowerOffSwitch,
                        binding.useSecondaryBatterySwitch,
                        binding.remainingBatteryPowerSeekBar
                    ).forEach { it.isEnabled = enabled }

                    // Unticking with the listener detached keeps this handler from running again
                    // for the reverted state. flagRef.element restores the same listener instance
                    // afterwards.
                    if (!adbEnabled && isChecked) {
                        // 撤回勾选时先移除监听，避免再次触发回调
                        binding.sentryModeSwitch.setOnCheckedChangeListener(null)
                        binding.sentryModeSwitch.isChecked = false
                        binding.sentryModeSwitch.setOnCheckedChangeListener(flagRef.element)

                        fragment.showFragmentConfirm(R.string.please_open_adb2) {
                            // The request code 123 must match the check in onActivityResult. Both
                            // onFailure blocks run for a failure: the first may report it, the
                            // second picks the message by exception type.
                            runCatching {
                                val intent = Intent()
                                fragment.startActivityForResult(
                                    intent.setClassName("", ""),
                                    123
                                )
                            }.onFailure {
                                if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                                    CrashReport.postCatchedException(it)
                                }
                            }.onFailure {
                                if (it is ActivityNotFoundException) {
                                    fragment.showFragmentConfirm(R.string.failed_to_start_adb_activity)
                                } else {
                                    fragment.showFragmentConfirm(R.string.failed_to_start_adb_activity2)
                                }
                            }
                        }
                    }
                }

                binding.saveToSdcardSwitch -> {
                    binding.allowCoverDriveRecordRoot.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                    binding.internalMinRemainingFreeSpaceRoot.visibility =
                        if (isChecked) View.GONE else View.VISIBLE
                    binding.sdcardMinRemainingFreeSpaceRoot.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                }

                binding.continueRecordWhenPowerOffSwitch -> {
                    // Turning off power-off recording also clears stopWhenPowerOn. That switch has
                    // no listener here, so clearing it triggers nothing further.
                    if (!isChecked) {
                        binding.stopWhenPowerOnSwitch.isChecked = false
                    }
                    binding.stopWhenPowerOnSwitchRoot.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                    binding.reduceFPSWhenPowerOffSwitchRoot.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                    binding.useSecondaryBatterySwitchRoot.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                    binding.remainingBatteryPowerRoot.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * actionIndex selects the action: 0 opens the log list, 1 saves. Other values are ignored.
     */
    private class ClickListener(
        private val fragment: SetupFragment,
        private val actionIndex: Int
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            when (actionIndex) {
                0 -> fragment.seeLogs()
                1 -> fragment.saveProperties()
            }
        }
    }

    private fun initListener(binding: FragmentSetupBinding) {
        // The Ref is created before the listener and filled right after, so the listener can later
        // hand itself back to setOnCheckedChangeListener.
        val flagRef = Ref.ObjectRef<SetupCheckedListener>()
        val onCheckedChangeListener = SetupCheckedListener(binding, this, flagRef)
        flagRef.element = onCheckedChangeListener

        listOf(
            binding.sentryModeSwitch,
            binding.saveToSdcardSwitch,
            binding.continueRecordWhenPowerOffSwitch
        ).forEach {
            it.setOnCheckedChangeListener(onCheckedChangeListener)
        }

        binding.remainingBatteryPowerSeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Out-of-range progress is clamped to 15–99. Setting seekBar.progress calls this
                // method again with the clamped value, and that call updates the label. For
                // example, dragging to 10 sets 15 and shows "15%".
                when {
                    progress < 15 -> seekBar.progress = 15
                    progress > 99 -> seekBar.progress = 99
                    else -> binding.remainingBatteryPowerTextView.text = "$progress%"
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        binding.seeLogsButton.setOnClickListener(ClickListener(this, 0))

        binding.saveButton.setOnClickListener(ClickListener(this, 1))
    }

    private fun saveProperties() {
        val binding = binding

        // The service is started or stopped from the switch state before the properties are
        // written. It is started only when AppFlags reports it is not already running.
        if (binding.sentryModeSwitch.isChecked) {
            if (!AppFlags.isSentryRunning(requireContext())) {
                SentryService.start(requireContext(), true)
            }
        } else {
            SentryService.stopAll()
        }

        // 保存属性
        PropertyStore.apply {
            setProperty(binding.sentryModeSwitch.isChecked, "SentryModeEnabled")
            setProperty(binding.enableManuallyEachTimeSwitch.isChecked, "OneOff")
            setProperty(binding.showLogoOnWallpaperSwitch.isChecked, "ShowLogoOnWallpaper")
            setProperty(binding.saveToSdcardSwitch.isChecked, "SaveOnSdcard")
            setProperty(binding.allowCoverDriveRecordsSwitch.isChecked, "AllowCoverDriveRecords")

            setProperty(binding.continueRecordWhenPowerOffSwitch.isChecked, "ContinueRecordWhenPowerOff")
            setProperty(binding.stopWhenPowerOnSwitch.isChecked, "StopWhenPowerOn")
            setProperty(binding.reduceFPSWhenPowerOffSwitch.isChecked, "ReduceFPSWhenPowerOff")
            setProperty(binding.useSecondaryBatterySwitch.isChecked, "UseSecondaryBattery")

            // Index-to-minutes mapping times 60000 ms. For example, index 3 gives 10 × 60000 =
            // 600000, which initButtonStatus maps back to index 3.
            setProperty(
                when (binding.videoDurationSpinner.selectedItemPosition) {
                    0 -> 1
                    1 -> 3
                    2 -> 5
                    3 -> 10
                    else -> 1
                } * 60000L, "VideoDuration"
            )

            // Index-to-gigabytes mapping times 1073741824 bytes. Index 2 stores 10737418240. An
            // unexpected position stores 1 × 1073741824, which initButtonStatus shows as index 0
            // on the next load.
            setProperty(
                when (binding.internalMinRemainingFreeSpaceSpinner.selectedItemPosition) {
                    0 -> 2
                    1 -> 5
                    2 -> 10
                    3 -> 20
                    else -> 1
                } * 1073741824L, "InternalMinRemainingFreeSpace"
            )

            setProperty(
                when (binding.sdcardMinRemainingFreeSpaceSpinner.selectedItemPosition) {
                    0 -> 2
                    1 -> 5
                    2 -> 10
                    3 -> 20
                    else -> 1
                } * 1073741824L, "SdcardMinRemainingFreeSpace"
            )

            setProperty(binding.remainingBatteryPowerSeekBar.progress, "MinRemainingBatteryPower")

            flush()
        }

        showFragmentShortToastRes(R.string.saved)
    }

    private fun seeLogs() {
        val activity = requireActivity()
        val dir = File(activity.externalCacheDir, "logs")
        // File.list returns null when the directory is missing or unreadable; the elvis turns that
        // into an empty array, so the toast path handles it.
        val logs = dir.list()?.sortedWith(DescendingStringComparator())?.toTypedArray() ?: arrayOf()

        if (logs.isEmpty()) {
            activity.showShortToastRes(R.string.empty_logs_list)
            return
        }
        // A checked index of -1 preselects no entry. With setCancelable(false), the dialog is
        // dismissed only through its buttons or the item listener.
        AlertDialog.Builder(activity)
            .setTitle(R.string.logs_list)
            .setCancelable(false)
            .setNegativeButton(R.string.close, null)
            .setSingleChoiceItems(logs, -1, LogFileDialogListener(dir, logs, activity))
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the SystemBridge prompt are handled. Ticking the switch here goes
        // through the attached listener, which re-enables the dependent controls.
        if (requestCode == 123) {
            val activity = this.activity
            if (activity != null && SystemBridge.isEnabled(activity)) {
                binding.sentryModeSwitch.isChecked = true
            }
        }
    }

    override fun onViewCreated() {
        // initButtonStatus must run before initListener so the restored values are not treated as
        // user changes.
        val binding = binding

        initButtonStatus(binding)
        initListener(binding)
    }
}
