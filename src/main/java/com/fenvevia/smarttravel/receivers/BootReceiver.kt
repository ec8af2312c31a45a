/*
 * Reacts to power broadcasts by starting or stopping the sentry service and panorama recording.
 * The choice depends on the sentry-mode setting, on whether the action is a shutdown, and on
 * whether the quick-boot extra is set. Every broadcast first logs a banner. When oneOff is set, a
 * power-on clears the stored SentryModeEnabled property and stops the service instead of starting
 * it.
 */
package com.fenvevia.smarttravel.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenvevia.smarttravel.recording.PanoramaRecorder
import com.fenvevia.smarttravel.services.SentryService
import config.AppSettings
import config.PropertyStore
import logging.Logger

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isShutdown = intent.action == Intent.ACTION_SHUTDOWN
        Logger.log("==========================")
        Logger.log(if (isShutdown) "车机熄火" else "车机启动")
        Logger.log("==========================")

        // Quick-boot broadcasts handle shutdown and power-on separately; any other broadcast acts
        // only on a cold boot.
        if (intent.getBooleanExtra("from_quickboot", false)) {
            if (isShutdown) {
                if (AppSettings.sentryModeEnabled) {
                    PanoramaRecorder.stopRecording(true,)
                    // On a quick-boot shutdown, recording always stops, but the sentry service is
                    // started only if continueRecordWhenPowerOff is set.
                    if (AppSettings.continueRecordWhenPowerOff) {
                        SentryService.start(context,)
                    }
                } else {
                    SentryService.stopAll()
                }
            } else {
                if (AppSettings.sentryModeEnabled) {
                    PanoramaRecorder.stopRecording(true,true)
                    if (AppSettings.oneOff) {
                        PropertyStore.setProperty(false, "SentryModeEnabled")
                        // The store is flushed right after the change and before the service is
                        // stopped.
                        PropertyStore.flush()
                        SentryService.stopAll()
                    } else {
                        SentryService.start(context,)
                    }
                } else {
                    SentryService.stopAll()
                }
            }
        } else {
            // Without the quick-boot extra, a shutdown does nothing, and a power-on does nothing
            // while sentry mode is off.
            val isColdBoot = !isShutdown
            if (AppSettings.sentryModeEnabled && isColdBoot) {
                Logger.log("系统冷启动")
                if (AppSettings.oneOff) {
                    PropertyStore.setProperty(false, "SentryModeEnabled")
                    PropertyStore.flush()
                    SentryService.stopAll()
                } else {
                    SentryService.start(context,)
                }
            }
        }
    }

}
