/*
 * Uses the accessibility event stream as a recurring trigger: each delivered event rechecks
 * whether the sentry service needs starting, while the other callbacks only log.
 */
package com.fenvevia.smarttravel.services

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import config.AppSettings
import app.ui.AppFlags
import logging.Logger

/**
 * @属性：保活服务
 */
class KeepAliveService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Both conditions must hold, so with the setting off, events are ignored even if the
        // service is down.
        if (AppSettings.sentryModeEnabled && !AppFlags.isServiceEnabled(this)) {
            Logger.log("KeepAliveService检测到全景监控服务未开启")
            SentryService.start(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log("KeepAliveService已销毁")
    }

    override fun onInterrupt() {
        Logger.log("KeepAliveService已停止")
    }
}
