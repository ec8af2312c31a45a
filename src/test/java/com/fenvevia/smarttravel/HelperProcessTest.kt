/*
 * Drives the helper process and its binder under Robolectric against a temporary card folder. Each
 * test starts the helper, waits for its binder to appear in AppFlags.communicationBinder, then
 * acts through PanoramaRecorder.sendFiles, raw oneway transactions or BinderClient calls. It
 * checks the copied or deleted files, FileTransferBinder.queuedFiles, the latest toast, wallpaper
 * calls and process kills. setUp must run first: it points the card property at the temp folder,
 * registers its free space and volume, clears shared static state and starts AdbDaemon.
 */
package com.fenvevia.smarttravel

import adb.AdbDaemon
import android.app.IWallpaperManager
import android.content.ComponentName
import android.content.Context
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.os.storage.StorageManager
import app.reflect.FileTransferBinder
import app.reflect.FileTransferBinder.BinderClient
import app.ui.AppFlags
import com.fenvevia.smarttravel.recording.PanoramaRecorder
import com.fenvevia.smarttravel.services.SentryService
import com.fenvevia.smarttravel2.R
import config.AppSettings
import config.PropertyStore
import config.RecordingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** The helper process and the shell bridge, through the ADB daemon stand-in and the real binder. */
@RunWith(AppTestRunner::class)
class HelperProcessTest {
    /**
     * Gives each test a fresh root, deleted afterwards; the card and the source video folders both
     * live under it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use asks RuntimeEnvironment for the current application rather than
     * caching one.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var sd: File
    private lateinit var recorder: File
    /**
     * Shared by segment names and marker paths, so copies, markers and recordings fall in the same
     * day subfolder.
     */
    private val day = "2024-05-01"

    @Before
    fun setUp() {
        sd = tmp.newFolder("sdcard")
        recorder = File(sd, "FullTimeRecorder")
        // tearDown clears this property again, so later tests in the same JVM do not see a path
        // whose folder the rule has deleted.
        System.setProperty("smarttravel.sdcard", sd.path)
        cardSpace(free = true)
        // The card as the system lists it, for the app's waiting_delete markers
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("sd", sd, "", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build()
        )
        // Touching AppSettings initialises that object on first access before the store it reads
        // from is cleared below.
        AppSettings.saveOnSdcard
        PropertyStore.properties.clear()
        AppFlags.communicationBinder = null
        FileTransferBinder.queuedFiles.clear()
        AdbDaemon.start()
    }

    @After
    fun tearDown() {
        System.clearProperty("smarttravel.sdcard")
    }

    /**
     * Registers 2_000_000 blocks for the card path, with 2_000_000 free and available blocks when
     * free, or 0 of each, so a full card reports no space.
     */
    private fun cardSpace(free: Boolean) =
        ShadowStatFs.registerStats(sd, 2_000_000, if (free) 2_000_000 else 0, if (free) 2_000_000 else 0)

    /** Waits until the helper's broadcast has handed the app a binder other than [old]. */
    private fun awaitBinder(old: IBinder? = null): IBinder {
        // Each pass idles the main looper so a posted broadcast can deliver the binder, then
        // accepts only a binder not identical to old, polling every 20 ms for up to 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            AppFlags.communicationBinder?.takeIf { it !== old }?.let { return it }
            Thread.sleep(20)
        }
        fail("no binder from the helper")
        // fail always throws; this line only satisfies the IBinder return type.
        throw AssertionError()
    }

    private fun startHelper(): IBinder {
        AppFlags.startService(app)
        return awaitBinder()
    }

    /**
     * Unlike awaitBinder this never idles the main looper, so the condition must be met off the
     * main thread.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    /**
     * The interface token comes from the binder itself, and the optional strong binder follows it;
     * a oneway call takes no reply parcel, hence null.
     */
    private fun transact(binder: IBinder, code: Int, token: IBinder? = null) {
        val data = Parcel.obtain()
        data.writeInterfaceToken(binder.interfaceDescriptor!!)
        token?.let { data.writeStrongBinder(it) }
        binder.transact(code, data, null, IBinder.FLAG_ONEWAY)
        data.recycle()
    }

    /**
     * Every byte is 7; a size of 0 makes the empty segment the copy step drops.
     */
    private fun segment(dir: File, name: String, bytes: Int) =
        File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes) { 7 }) }

    private fun marker(dir: File, name: String) = File(dir, "$day/$name").apply { parentFile!!.mkdirs(); createNewFile() }

    @Test
    fun finishedSegmentsAreCopiedToTheCardAndTheHandledOnesDropped() {
        startHelper()
        val videos = tmp.newFolder("videos", day)
        val good = segment(videos, "10\u058900\u058900 $day.mp4", 2048)
        val damaged = segment(videos, "10\u058901\u058900 $day.mp4", 0)
        val missing = File(videos, "10\u058902\u058900 $day.mp4")

        // Three paths: a 2048-byte segment, an empty one and one with no file at all.
        PanoramaRecorder.sendFiles(arrayOf(good.path, damaged.path, missing.path))

        val copy = File(recorder, "$day/${good.name}")
        assertEquals(2048L, copy.length())
        assertFalse(File(recorder, "$day/${damaged.name}").exists())
        assertFalse(good.exists())
        assertFalse(damaged.exists())
        // Nothing stays queued because each path was either copied or dropped.
        assertTrue(FileTransferBinder.queuedFiles.isEmpty())
    }

    @Test
    fun fullCardKeepsTheSegmentForTheNextSendAndShowsTheToast() {
        startHelper()
        PropertyStore.setProperty(false, "AllowCoverDriveRecords")
        cardSpace(free = false)
        val userDeleted = segment(File(recorder, day), "08\u058900\u058900 $day.mp4", 10)
        val kept = segment(File(recorder, day), "09\u058900\u058900 $day.mp4", 10)
        val mark = marker(RecordingStore().getWaitingDeleteDir(), userDeleted.name)
        val source = segment(tmp.newFolder("videos", day), "10\u058900\u058900 $day.mp4", 10)

        // With no free space and AllowCoverDriveRecords off, the recording marked in the
        // waiting-delete folder goes with its marker, while the unmarked one stays.
        PanoramaRecorder.sendFiles(arrayOf(source.path))

        assertFalse(userDeleted.exists())
        assertFalse(mark.exists())
        assertTrue(kept.exists())
        assertTrue(source.exists())
        assertEquals(setOf(source.path), FileTransferBinder.queuedFiles)
        // The toast is posted to the main looper, so it only shows after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.external_storage_is_full), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkCommandCoversOldRecordingsButNeverLockedOnes() {
        val binder = startHelper()
        cardSpace(free = false)
        val own = segment(File(recorder, day), "08\u058900\u058900 $day.mp4", 10)
        val locked = segment(File(recorder, day), "09\u058900\u058900 $day.mp4", 10)
        val car = segment(File(sd, "Recorder/Normal"), "$day-07-00-00.mp4", 10)
        marker(RecordingStore().getLockedDir(), locked.name)

        // Command code 8 with an empty token; the locked marker must keep its recording even on a
        // full card.
        transact(binder, 8)

        await { !own.exists() && !car.exists() }
        assertTrue(locked.exists())
    }

    @Test
    fun restartAndStopCommandsReachTheHelper() {
        val binder = startHelper()
        // The system's wallpaper service, recording what the helper asks of it
        val calls = mutableListOf<String>()
        // Records each call as method name plus last argument and returns null, so the helper's
        // calls can be compared in order.
        val wallpaper = java.lang.reflect.Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(IWallpaperManager::class.java)
        ) { _, method, args -> calls += "${method.name} ${args?.lastOrNull()}"; null } as IWallpaperManager
        ShadowServiceManager.addBinderService(Context.WALLPAPER_SERVICE, IWallpaperManager::class.java, wallpaper)

        BinderClient.sendResetRequest(binder)
        assertEquals("clearWallpaper 0", calls[0])
        assertEquals("setWallpaperComponent ${ComponentName(app, SentryService::class.java)}", calls[1])

        BinderClient.sendExit(binder)
        // The helper runs inside the test process here, so the exit request kills this pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun helperDeathIsNoticedAndTheHelperStartedAgain() {
        val binder = startHelper()

        // Fires the death recipients the app registered on the helper's binder, as if that process
        // had died.
        shadowOf(binder as Binder).deathRecipients.forEach { it.binderDied() }

        assertNull(AppFlags.communicationBinder)
        assertNotSame(binder, awaitBinder(binder))
    }

    @Test
    fun appDeathMakesTheHelperHandItsBinderAgain() {
        val binder = startHelper()
        val appToken = Binder("app")
        // Code 2 hands the helper an app token; clearing the app's binder afterwards lets
        // awaitBinder see it set again.
        transact(binder, 2, appToken)
        AppFlags.communicationBinder = null

        shadowOf(appToken).deathRecipients.forEach { it.binderDied() }

        // The helper re-sends the same binder object, not a new one.
        assertSame(binder, awaitBinder())
    }
}
