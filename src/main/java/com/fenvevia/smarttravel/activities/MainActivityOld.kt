package com.fenvevia.smarttravel.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ui.AppFlags
import app.ui.showShortToastRes
import com.fenvevia.smarttravel.databinding.ActivityMainOldBinding
import com.fenvevia.smarttravel.services.SentryService
import com.fenvevia.smarttravel2.R

/**
 * The old main screen: one button that starts sentry mode.
 */
class MainActivityOld : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainOldBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.start.setOnClickListener(ViewClickDispatcher(this, 0))
    }

    companion object {
        /** Starts the sentry service as Setup's Save does, unless it is already recording. */
        @JvmStatic
        fun onStartClick(activity: MainActivityOld, view: View) {
            if (!AppFlags.isSentryRunning(activity)) {
                SentryService.start(activity, true)
            }
            activity.showShortToastRes(R.string.service_started)
        }
    }
}
