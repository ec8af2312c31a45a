/*
 * Drives sentry mode end to end under Robolectric: SentryService is started, PanoramaRecorder
 * previews the panorama camera and writes dated .mp4 segments under its video folder, and the
 * tests check stopping, saving from the Setup screen, boot and shutdown handling, low space and
 * camera loss. The state is shared and global: the cam_sort system property, the StatFs figures,
 * PropertyStore's values and the bodywork device's system state. setUp resets all of them before
 * each test, and tearDown stops everything after it. Recording runs on threads of its own, so each
 * check polls through waitFor rather than asserting at once.
 */
package com.fenvevia.smarttravel

import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.AVMCamera
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import app.ui.AppFlags
import com.fenvevia.smarttravel.activities.MainActivity
import com.fenvevia.smarttravel.fragments.SetupFragment
import com.fenvevia.smarttravel.receivers.BootReceiver
import com.fenvevia.smarttravel.recording.PanoramaRecorder
import com.fenvevia.smarttravel.services.KeepAliveService
import com.fenvevia.smarttravel.services.SentryService
import com.fenvevia.smarttravel2.R
import config.AppSettings
import config.PropertyStore
import config.RecordingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(AppTestRunner::class)
class SentryModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val videos = PanoramaRecorder.videoDir
    /**
     * Robolectric does not create a service from startService, so the tests build each one
     * themselves. They keep the controllers here so that tearDown can destroy them.
     */
    private val services = mutableListOf<ServiceController<SentryService>>()

    @Before
    fun setUp() {
        // missingPanoramaCameraShowsNotFound swaps this value for one without pano_h. With this
        // value, the recorder finds its panorama camera.
        ShadowSystemProperties.override("vehicle.config.cam_sort", "pano_h:0;")
        // Every block is free here. lowSpaceDeletesUnlockedFilesThenStopsWithToast shrinks these
        // figures later to simulate a full disk.
        ShadowStatFs.registerStats(videos, 10_000_000, 10_000_000, 10_000_000)
        // startedSentry pops one started-service intent at a time, so intents left over from an
        // earlier test would give it false answers.
        shadowOf(app).clearStartedServices()
        // Read only for its first-use effect, which binds the store to the app's data folder (see
        // SharedLayerTest.bindStore). This runs before the values below are set.
        AppSettings.sentryModeEnabled
        PropertyStore.properties.clear()
        PropertyStore.setProperty(true, "SentryModeEnabled")
        PropertyStore.setProperty(false, "SaveOnSdcard")
        // Short segments, so that two of them appear well within waitFor's 10 s. The 1500 ms sleep
        // in the first test is also measured against this length.
        PropertyStore.setProperty(1000L, "VideoDuration")
        videos.deleteRecursively()
    }

    @After
    fun tearDown() {
        // Destroying the services while a segment is still being written would leave the next test
        // a running recorder. If recording hasn't stopped within 10 s, the test fails here.
        waitFor { !PanoramaRecorder.recording }
        services.forEach { it.destroy() }
        SentryService.stopAll()
        // quickbootShutdownStopsAndKeepsSentryOnlyWithContinueRecord sets the state to 0 (powered
        // off). Setting it back to 1 also notifies any listener still registered.
        BYDAutoBodyworkDevice.getInstance(app).autoSystemState = 1
    }

    /**
     * Polls the condition up to seconds × 10 times, for example 100 tries with the default of 10.
     * Each try advances the main looper by 100 ms of virtual time, which runs its posted work, and
     * also sleeps 100 ms of real time so that the recorder's own threads can progress. The final
     * assertTrue checks once more and fails the test if the condition is still false.
     */
    private fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        repeat(seconds * 10) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertTrue(condition())
    }

    /**
     * Takes the next intent off the queue, so each call consumes one. Two starts need two calls.
     */
    private fun startedSentry() = shadowOf(app).nextStartedService?.component?.className == SentryService::class.java.name

    /** Starts sentry mode and creates the service it asked for, as the system does. */
    private fun startRecording() {
        SentryService.start(app, true)
        assertTrue(startedSentry())
        services += Robolectric.buildService(SentryService::class.java).create()
        // Returns only after the recorder's preview is up, so each test begins from a running
        // recorder.
        waitFor { PanoramaRecorder.previewing && !PanoramaRecorder.recording }
    }

    /**
     * Counts only finished segments. A segment still being written has a .tmp name, as the Setup
     * test shows.
     */
    private fun segments() = videos.walk().filter { it.isFile && it.name.endsWith(".mp4") }.toList()

    @Test
    fun startRecordsDatedSegmentsAndStopAllStops() {
        startRecording()
        assertTrue(AppFlags.isSentryRunning(app))
        waitFor { segments().size >= 2 }
        val nameFormat = SimpleDateFormat("HH\u0589mm\u0589ss yyyy-MM-dd", Locale.getDefault())
        for (file in segments()) {
            val start = nameFormat.parse(file.name.removeSuffix(".mp4"))!!
            assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(start), file.parentFile!!.name)
            assertTrue(file.length() > 0)
        }

        SentryService.stopAll()
        assertFalse(AppFlags.isSentryRunning(app))
        // stopAll finishes or removes the open segment before it returns, so no .tmp file remains.
        assertTrue(videos.walk().none { it.name.endsWith(".tmp") })
        val count = segments().size
        // 1500 ms is longer than one 1000 ms segment, so a recorder still running would have added
        // another file by now.
        Thread.sleep(1500)
        assertEquals(count, segments().size)
    }

    @Test
    fun setupSaveOffThenOnRecordsAgainInTheLiveService() {
        startRecording()
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Records lists the segments: the same host quirk as in ScreensTest.setUp
        File(app.filesDir, "fd").apply { writeBytes(ByteArray(1)) }.inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab 1 is Setup, in the order Records, Setup, About that StartAppTest checks. The pager
        // adds the fragment later under the tag "f1", so the test waits for its view.
        activity.binding.tabLayout.getTabAt(1)!!.select()
        waitFor { activity.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        val b = (activity.supportFragmentManager.findFragmentByTag("f1") as SetupFragment).binding
        b.sentryModeSwitch.isChecked = false
        b.saveButton.performClick()
        // Saving with the switch off stops the service at once and closes the open segment.
        assertFalse(AppFlags.isSentryRunning(app))
        assertTrue(videos.walk().none { it.name.endsWith(".tmp") })
        b.sentryModeSwitch.isChecked = true
        b.saveButton.performClick()
        // Recording again, into a new (unfinished) segment
        waitFor { PanoramaRecorder.previewing && videos.walk().any { it.name.endsWith(".tmp") } }
    }

    @Test
    fun bootStartsSentryUnlessOneOffWhichSwitchesItOffAndStoresIt() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        PropertyStore.setProperty(true, "OneOff")
        // Creates the store's folder so that the receiver can write the switched-off setting to
        // disk.
        PropertyStore.file!!.parentFile!!.mkdirs()
        BootReceiver().onReceive(app, boot)
        assertFalse(startedSentry())
        PropertyStore.setProperty(true, "SentryModeEnabled")
        // The in-memory value was just set to true, so a false value after load can only come from
        // the file the receiver wrote.
        PropertyStore.load()
        assertFalse(AppSettings.sentryModeEnabled)

        PropertyStore.setProperty(true, "SentryModeEnabled")
        PropertyStore.setProperty(false, "OneOff")
        // With OneOff off and sentry mode enabled, boot starts the service.
        BootReceiver().onReceive(app, boot)
        assertTrue(startedSentry())
    }

    @Test
    fun quickbootShutdownStopsAndKeepsSentryOnlyWithContinueRecord() {
        startRecording()
        // Puts the car's system state at 0, which means powered off.
        BYDAutoBodyworkDevice.getInstance(app).autoSystemState = 0
        val shutdown = Intent(Intent.ACTION_SHUTDOWN).putExtra("from_quickboot", true)
        BootReceiver().onReceive(app, shutdown)
        // Without ContinueRecordWhenPowerOff, a quickboot shutdown ends both preview and
        // recording.
        assertFalse(PanoramaRecorder.previewing || PanoramaRecorder.recording)

        PropertyStore.setProperty(true, "ContinueRecordWhenPowerOff")
        BootReceiver().onReceive(app, shutdown)
        waitFor { PanoramaRecorder.previewing }
        // Parked with ReduceFPSWhenPowerOff (on by default): the lower frame rate.
        assertEquals(5, PanoramaRecorder.videoRecorder.frameRate)
    }

    @Test
    fun accessibilityEventStartsTheServiceWhenItIsNotAlive() {
        // Built and created directly, without a started sentry service, so the event finds it not
        // running.
        val keepAlive = Robolectric.buildService(KeepAliveService::class.java).create().get()
        keepAlive.onAccessibilityEvent(AccessibilityEvent.obtain())
        assertTrue(startedSentry())
    }

    @Test
    fun lowSpaceDeletesUnlockedFilesThenStopsWithToast() {
        // An old segment and a newer one in the same date folder. Only the newer one gets a lock
        // marker, placed at the same date/name path under the data folder's locked directory.
        val old = File(videos, "2020-01-01/10\u058900\u058900 2020-01-01.mp4")
        val locked = File(old.parentFile, "11\u058900\u058900 2020-01-01.mp4")
        old.parentFile!!.mkdirs()
        old.writeText("old")
        locked.writeText("locked")
        File(RecordingStore.dataDir, "locked/2020-01-01/${locked.name}").apply { parentFile!!.mkdirs() }.createNewFile()
        startRecording()
        // With every block free, starting deletes nothing.
        assertTrue(old.exists())

        // Only 10 of 100 blocks are left. setUp has turned SaveOnSdcard off, so the internal
        // minimum applies, which is 10 GiB by default.
        ShadowStatFs.registerStats(videos, 100, 10, 10)
        waitFor { !PanoramaRecorder.previewing }
        // Runs the toast that was posted to the main looper, so that its text can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(old.exists())
        assertTrue(locked.exists())
        assertEquals(app.getString(R.string.internal_storage_is_full2), ShadowToast.getTextOfLatestToast())

        // Starting again while space is still short records nothing and gives the other
        // storage-full message.
        SentryService.start(app)
        assertFalse(PanoramaRecorder.recording)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.internal_storage_is_full), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noFrameFor30sRestartsRecording() {
        startRecording()
        val first = PanoramaRecorder.videoRecorder
        // The camera stops delivering frames; its last one came 31 s ago.
        AVMCamera.getLocalCamera(0)!!.stopPreview()
        // Dates the last frame 31 s back, which is past the 30 s limit in the test's name.
        PanoramaRecorder.lastFrameTime = System.currentTimeMillis() - 31_000
        // Advances the recorder thread's looper by 10 s so that its frame check runs.
        shadowOf(PanoramaRecorder.handlerThread.looper).idleFor(Duration.ofSeconds(10))
        // Compares the recorder objects by identity: the restart must make a new one, not resume
        // the old one.
        waitFor(15) { PanoramaRecorder.previewing && PanoramaRecorder.videoRecorder !== first }
        assertNotSame(first, PanoramaRecorder.videoRecorder)
    }

    @Test
    fun missingPanoramaCameraShowsNotFound() {
        ShadowSystemProperties.override("vehicle.config.cam_sort", "rear:1;")
        SentryService.start(app)
        services += Robolectric.buildService(SentryService::class.java).create()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.panorama_not_found) }
        // Without a panorama entry, the service shows the toast and neither previews nor records.
        assertFalse(PanoramaRecorder.previewing || PanoramaRecorder.recording)
    }
}
