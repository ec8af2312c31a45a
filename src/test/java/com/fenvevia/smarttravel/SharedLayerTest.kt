/*
 * Tests the configuration and file layer shared by the app: PropertyStore's save, load and class
 * filter, AppSettings' defaults, RecordingStore's lock and waiting-delete markers, deleting old
 * videos to free space, finding videos, and ErrorReporter's package check. PropertyStore is one
 * global object. Each test binds it to a fresh temporary folder, and @After binds it back to the
 * app's data folder, so no test sees another's values. freeSpaceByDeleting reads its threshold
 * through PropertyStore.properties, which lets a test replace that map with one that decides when
 * there is enough space.
 */
package com.fenvevia.smarttravel

import app.ui.freeSpaceByDeleting
import app.ui.listVideoFiles
import config.AppSettings
import config.PropertyStore
import config.RecordingStore
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowStatFs
import logging.ErrorReporter

@RunWith(AppTestRunner::class)
class SharedLayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Creates the file with its parent folders, writes one byte of text and returns the file.
     */
    private fun touch(dir: File, path: String) = File(dir, path).apply { parentFile?.mkdirs(); writeText("x") }

    @Before
    fun bindStore() {
        AppSettings.oneOff // first use binds the store to the app's data folder; tests rebind it below
        PropertyStore.init(tmp.newFolder("data").path)
    }

    @After
    fun rebindStore() = PropertyStore.init(RecordingStore.dataDir)

    @Test
    fun propertyStoreRoundTripAndRejectedFile() {
        PropertyStore.setProperty(180000L, "VideoDuration")
        PropertyStore.setProperty(true, "SentryModeEnabled")
        PropertyStore.flush()
        // Replaces the map with an empty one after flushing, so the values below can only come
        // from the file.
        PropertyStore.properties = HashMap()
        PropertyStore.load()
        assertEquals(180000L, AppSettings.videoDuration)
        assertTrue(AppSettings.sentryModeEnabled)

        // A file holding any class outside the allowed ones is rejected whole: defaults again.
        ObjectOutputStream(FileOutputStream(PropertyStore.file!!)).use {
            it.writeObject(hashMapOf<String, Any>("VideoDuration" to 180000L, "When" to Date()))
        }
        PropertyStore.load()
        // The Date makes the whole file fail the check, so the stored 180000 is ignored too. 60000
        // and false are the defaults.
        assertEquals(60000L, AppSettings.videoDuration)
        assertFalse(AppSettings.sentryModeEnabled)
    }

    @Test
    fun appSettingsDefaultsAndWrongTypeFallback() {
        // 10 GiB (10 × 1024³ bytes) for internal storage and 5 GiB for the SD card.
        assertEquals(10737418240L, AppSettings.internalMinRemainingFreeSpace)
        assertEquals(5368709120L, AppSettings.sdcardMinRemainingFreeSpace)
        assertEquals(25, AppSettings.minRemainingBatteryPower)
        assertTrue(AppSettings.saveOnSdcard && AppSettings.reduceFPSWhenPowerOff && AppSettings.showLogoOnWallpaper)
        assertFalse(AppSettings.sentryModeEnabled || AppSettings.oneOff || AppSettings.playContinuously)
        PropertyStore.setProperty(5, "InternalMinRemainingFreeSpace") // an Int where a Long is read
        // A stored value of the wrong type reads as the default instead of failing.
        assertEquals(10737418240L, AppSettings.internalMinRemainingFreeSpace)
        // The store and the recordings share one data folder.
        assertTrue(RecordingStore.dataDir.endsWith("Android/data/com.fenvevia.smarttravel2/data"))
    }

    @Test
    fun lockAndWaitingDeleteMarkers() {
        val first = RecordingStore()
        val video = touch(RecordingStore.videosDir, "2001-01-01/08.mp4")
        touch(first.getLockedDir(), "2001-01-01/08.mp4")
        val stale = touch(first.getLockedDir(), "2001-01-01/gone.mp4")
        touch(first.getWaitingDeleteDir(), "2001-01-02/09.mp4")

        // A second store, created after the marker files exist. It finds 08.mp4 by its locked
        // marker and 09.mp4 only by its waiting-delete marker.
        val store = RecordingStore()
        assertTrue(store.hasLockedName("08.mp4"))
        assertFalse(store.hasLockedName("09.mp4"))
        assertTrue(store.hasWaitingDeleteName("09.mp4"))
        assertTrue(video in store.getPendingFiles())
        // gone.mp4 has a marker but no video in the videos folder, so the store removes that
        // marker.
        assertFalse(stale.exists()) // the marker of a recording that no longer exists is dropped

        store.deleteWaitingDelete("2001-01-02", "09.mp4")
        // Deleting the last marker in a date folder removes the folder as well.
        assertFalse(File(store.getWaitingDeleteDir(), "2001-01-02").exists())
        store.deleteLocked("2001-01-01", "08.mp4")
        assertFalse(File(store.getLockedDir(), "2001-01-01").exists())
        assertFalse(RecordingStore().hasLockedName("08.mp4"))
        // videosDir isn't under the temporary folder, so the test deletes the video itself.
        video.delete()
    }

    @Test
    fun freeSpaceByDeletingGoesOldestFirstAndSkipsLocked() {
        val dir = tmp.newFolder("videos")
        val locked = touch(dir, "2001-01-01/08.mp4")
        touch(dir, "2001-01-01/09.mp4")
        touch(dir, "2001-01-02/10.mp4")
        val newest = touch(dir, "2001-01-02/11.mp4")
        touch(RecordingStore().getLockedDir(), "2001-01-01/08.mp4")
        ShadowStatFs.registerStats(dir, 100, 100, 100)
        // Four files on two days. 08 is locked. With enoughWhenFilesLeft = 2, 09 is deleted first
        // (the oldest one not locked), leaving three files, still too many, then 10, leaving two,
        // which is enough. So the call returns true and 08 and 11 remain.
        var enoughWhenFilesLeft = 2
        // Stands for the disk: space is enough once no more than enoughWhenFilesLeft files remain.
        PropertyStore.properties = object : HashMap<String, Any>() {
            // Long.MAX_VALUE means more free space is still needed, and 0 means there is enough.
            // No other key is affected.
            override fun get(key: String): Any? =
                if (key != "InternalMinRemainingFreeSpace") super.get(key)
                else if (dir.walk().count { it.isFile } > enoughWhenFilesLeft) Long.MAX_VALUE else 0L
        }
        try {
            assertTrue(dir.freeSpaceByDeleting())
            // Sorted by path, so that the comparison doesn't depend on the order of the walk.
            assertEquals(listOf(locked, newest), dir.walk().filter { it.isFile }.sorted().toList())

            enoughWhenFilesLeft = -1 // never enough: all but the locked file goes, emptied folders too
            assertFalse(dir.freeSpaceByDeleting())
            assertEquals(listOf(locked), dir.walk().filter { it.isFile }.toList())
            assertFalse(File(dir, "2001-01-02").exists())
        } finally {
            // Removes the lock marker even when an assertion fails, so that it can't affect later
            // tests.
            RecordingStore().deleteLocked("2001-01-01", "08.mp4")
        }
    }

    @Test
    fun listVideoFilesFindsMp4Recursively() {
        val dir = tmp.newFolder("list")
        val a = touch(dir, "a.mp4")
        val b = touch(dir, "2001-01-01/sub/b.mp4")
        touch(dir, "c.MP4")
        touch(dir, "2001-01-01/d.txt")
        // Matching is case-sensitive, so c.MP4 is left out, and so is the .txt file.
        assertEquals(setOf(a, b), dir.listVideoFiles().toSet())
        // A plain file returns just itself.
        assertEquals(listOf(a), a.listVideoFiles())
    }

    @Test
    fun packageFilterLooksThroughCauses() {
        val inApp = IllegalStateException().apply {
            stackTrace = arrayOf(StackTraceElement("com.fenvevia.smarttravel2.X", "run", "X.kt", 1))
        }
        val outside = RuntimeException("wrapped", inApp).apply {
            stackTrace = arrayOf(StackTraceElement("java.lang.Thread", "run", "Thread.java", 1))
        }
        // The outer exception's frames are all outside the app. The frames of its cause are in the
        // package, and that is enough to report it.
        assertTrue(ErrorReporter.shouldReport(outside, "com.fenvevia.smarttravel2"))
        assertFalse(ErrorReporter.shouldReport(outside, "com.other"))
    }
}
