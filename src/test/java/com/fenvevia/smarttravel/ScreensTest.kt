/*
 * Taps through the app's screens under Robolectric at a landscape 1280x720 mdpi configuration: the
 * main tabs, Records, Setup, About, the guide and the old main screen. Video files are written
 * under RecordingStore.videosDir and settings into PropertyStore before an activity is built, so
 * the screens read them on start. Background work such as thumbnail decoding and disk watching is
 * awaited with settle, which advances the main looper in 100 ms steps while real time passes for
 * other threads. Assertions read the fragments' bindings and adapters, the latest dialog or toast,
 * started intents and the stored properties.
 */
package com.fenvevia.smarttravel

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adb.AdbDaemon
import com.bumptech.glide.Glide
import com.fenvevia.smarttravel.activities.GuideActivity
import com.fenvevia.smarttravel.activities.MainActivity
import com.fenvevia.smarttravel.activities.MainActivityOld
import com.fenvevia.smarttravel.camera.BydCameraActivity
import com.fenvevia.smarttravel.fragments.AboutFragment
import com.fenvevia.smarttravel.fragments.RecordsFragment
import com.fenvevia.smarttravel.fragments.SetupFragment
import com.fenvevia.smarttravel.services.SentryService
import com.fenvevia.smarttravel2.R
import config.AppSettings
import config.PropertyStore
import config.RecordingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration

/** The screens as a user taps through them: main tabs, Records, Setup, About, guide, old main. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ScreensTest {
    /**
     * Taken once per test instance; JUnit builds a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed folder from RecordingStore, cleared in setUp so each test starts with no videos.
     */
    private val videos = RecordingStore.videosDir

    @Before
    fun setUp() {
        // The app keeps the storage root of the first test in this JVM; the FileProvider reads the current one
        ShadowEnvironment.setExternalStorageDirectory(File(RecordingStore.dataDir).parentFile!!.parentFile!!.parentFile!!.parentFile!!.toPath())
        // Reading the property forces AppSettings to initialise before its store is cleared.
        AppSettings.sentryModeEnabled
        PropertyStore.properties.clear()
        // Writes the emptied store out, so a later load does not bring back an earlier test's
        // values.
        PropertyStore.flush()
        videos.deleteRecursively()
        // Lock markers live under dataDir/locked and would otherwise leak locked rows into later
        // tests.
        File(RecordingStore.dataDir, "locked").deleteRecursively()
        // ADB starts off, so the sentry switch and the shell test begin in their refused state.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        // Host quirk: the native runtime's first FileDescriptor lookup aborts the JVM when it
        // happens on a Glide thread, so it is made once here on the main thread
        File(app.filesDir, "fd").apply { writeBytes(ByteArray(1)) }.inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
    }

    @After
    fun tearDown() = Glide.tearDown()

    /**
     * Up to seconds*10 passes, each advancing looper time by 100 ms and sleeping 20 ms; with the
     * default 10 that is 100 passes. The final assertTrue fails the test if the condition never
     * held.
     */
    private fun settle(seconds: Int = 10, condition: () -> Boolean) {
        repeat(seconds * 10) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Defaults to 6 KiB of zero bytes; the 100-byte file in one test is shown not to be listed.
     */
    private fun video(day: String, name: String, size: Int = 6 * 1024) =
        File(videos, "$day/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The cast is unchecked: a wrong T only fails with a ClassCastException where the caller uses
     * the result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> MainActivity.page(position: Int): T {
        binding.tabLayout.getTabAt(position)!!.select()
        // Pages are looked up by the tag "f" plus position, and only once their view exists.
        settle { supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        return supportFragmentManager.findFragmentByTag("f$position") as T
    }

    /**
     * Throws if no alert dialog has been shown yet, which is why some callers wrap it in
     * runCatching.
     */
    private fun lastDialog() = ShadowAlertDialog.getLatestAlertDialog()!!
    private fun lastMessage() = shadowOf(lastDialog()).message.toString()

    @Test
    fun mainScreenShowsTabsAndSendsFirstRunToGuideAndSetup() {
        val activity = main()
        val tabs = activity.binding.tabLayout
        // Exactly three tabs, in this order.
        assertEquals(
            listOf(R.string.records, R.string.setup, R.string.about).map(activity::getString),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        )
        // Nothing recorded and not initialised: the guide is asked for and Setup is shown
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        // Popping the started activity lets the result below be delivered to the same request.
        val guide = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GuideActivity::class.java.name, guide.intent.component!!.className)
        // Position 1 is the Setup tab.
        settle { activity.binding.viewPager.currentItem == 1 }
        // Any result but OK closes the app
        shadowOf(activity).receiveResult(guide.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recordsListsFoldersAndActsOnTheSelectedVideo() {
        // An older day folder, so the folder list has two days to order.
        video("2024-01-01", "old.mp4")
        val first = video("2024-01-02", "10։00։00 2024-01-02.mp4")
        val second = video("2024-01-02", "11։00։00 2024-01-02.mp4")
        // Too small to be listed: the newest folder shows 2 rows, not 3.
        video("2024-01-02", "tiny.mp4", 100)
        val activity = main()
        val records = activity.supportFragmentManager.findFragmentByTag("f0") as RecordsFragment
        val b = records.binding
        settle { records.videoListAdapter.itemCount == 2 }
        // The locked folder comes first, then day folders newest first; the newest day is opened
        // at start.
        assertEquals(
            listOf(activity.getString(R.string.locked), "2024-01-02", "2024-01-01"),
            records.folderListAdapter.items.map { it.name }
        )
        // Videos are ordered newest first, so second precedes first.
        assertEquals(listOf(second, first), records.videoListAdapter.items.map { it.file })

        // Nothing selected yet
        for (button in listOf(b.deleteButton, b.lockButton, b.shareButton)) {
            button.performClick()
            assertEquals(activity.getString(R.string.please_select_a_video), lastMessage())
            lastDialog().dismiss()
        }
        b.videoNameTextView.performLongClick()
        assertEquals(activity.getString(R.string.please_select_a_video), lastMessage())

        // Each row's thumbnail decodes through NewVideoDecoder, which fills the duration label
        settle { b.videoList.findViewHolderForAdapterPosition(1) != null }
        val row = b.videoList.findViewHolderForAdapterPosition(1)!!.itemView
        // The zero-filled file decodes to a zero duration, shown as 00:00.
        settle { row.findViewById<android.widget.TextView>(R.id.durationTextView).text.toString() == "00:00" }

        // Selecting a row shows its details and plays it
        b.videoList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(View.VISIBLE, b.videoDetailsRoot.visibility)
        assertEquals(View.VISIBLE, b.videoView.visibility)
        assertEquals(activity.getString(R.string.filename_format, first.name), b.videoNameTextView.text.toString())
        assertEquals(activity.getString(R.string.path_format, first.absolutePath), b.videoPathTextView.text.toString())

        b.videoNameTextView.performLongClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(first.name, clipboard.primaryClip!!.getItemAt(0).text)
        b.videoPathTextView.performLongClick()
        assertEquals(first.absolutePath, clipboard.primaryClip!!.getItemAt(0).text)

        b.shareButton.performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream goes through the app's FileProvider authority, not a raw file path.
        assertEquals("com.fenvevia.smarttravel2.fileprovider",
            share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.authority)

        // The lock marker mirrors the video's day folder and name under the locked folder; a
        // second click removes it again.
        val marker = File(RecordingStore().getLockedDir(), "2024-01-02/${first.name}")
        b.lockButton.performClick()
        assertTrue(marker.exists() && RecordingStore().hasLockedName(first.name))
        b.lockButton.performClick()
        assertFalse(marker.exists())

        // Delete removes the file and its row
        b.deleteButton.performClick()
        // The delete asks for confirmation; only the positive button deletes.
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.exists())
        assertEquals(View.INVISIBLE, b.videoDetailsRoot.visibility)
        settle { records.videoListAdapter.items.map { it.file } == listOf(second) }
        // A file deleted by anyone else leaves the list too
        second.delete()
        settle { records.videoListAdapter.itemCount == 0 }

        // Pull to refresh and the folder refresh button reload from disk
        video("2024-01-02", "12։00։00 2024-01-02.mp4")
        b.refreshLayout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(b.refreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle { records.videoListAdapter.itemCount == 1 && !b.refreshLayout.isRefreshing }
        b.continuouslyButton.performClick()
        // The continuous-play button stores its state in AppSettings.
        assertTrue(AppSettings.playContinuously)
    }

    private fun tap(list: RecyclerView, position: Int) {
        settle { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsTappedRowIsSelectedForContinuousPlayAndDiskDeletes() {
        (1..4).forEach { video("2024-05-02", "1$it։00։00 2024-05-02.mp4") }
        video("2024-05-01", "10։00։00 2024-05-01.mp4")
        val activity = main()
        val records = activity.supportFragmentManager.findFragmentByTag("f0") as RecordsFragment
        val b = records.binding
        val videos = records.videoListAdapter
        settle { videos.itemCount == 4 }

        // The tapped folder becomes the highlighted one
        tap(b.folderList, 2)
        settle { videos.itemCount == 1 }
        // Only the tapped folder is marked selected in the adapter and highlighted in its view.
        assertEquals(listOf(false, false, true), records.folderListAdapter.items.map { it.selected })
        settle { b.folderList.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.folderTextView).isSelected }
        tap(b.folderList, 1)
        settle { videos.itemCount == 4 }

        // The tapped video becomes the one selected row
        tap(b.videoList, 2)
        tap(b.videoList, 3)
        assertEquals(3, videos.selectedPosition)
        assertEquals(listOf(false, false, false, true), videos.items.map { it.selected })
        settle { b.videoList.findViewHolderForAdapterPosition(3)!!.itemView.isSelected && !b.videoList.findViewHolderForAdapterPosition(2)!!.itemView.isSelected }

        // Continuous play goes on to the next video from the tapped one
        b.continuouslyButton.performClick()
        // Rows run newest first, so finishing position 3 moves to position 2, the next recording
        // in time.
        b.videoView.onCompletion()
        assertEquals(2, videos.selectedPosition)
        assertEquals(activity.getString(R.string.filename_format, videos.items[2].file.name), b.videoNameTextView.text.toString())

        // A row above the shown video goes on disk, then the shown one: its details hide
        videos.items[0].file.delete()
        settle { videos.itemCount == 3 }
        assertEquals(1, videos.selectedPosition)
        // Now the shown row itself goes, so the details panel is hidden.
        videos.items[1].file.delete()
        settle { videos.itemCount == 2 }
        assertEquals(View.INVISIBLE, b.videoDetailsRoot.visibility)

        // The shown video's own file goes while the SD card's recorder keeps a copy: its details show the copy
        val sd = File(app.filesDir, "sd")
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("sd", sd, "", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build()
        )
        tap(b.videoList, 0)
        val shown = videos.items[0].file
        val copy = File(sd, "FullTimeRecorder/2024-05-02/${shown.name}").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        shown.delete()
        // The row count stays 2 because a copy on the card still exists.
        settle { b.videoPathTextView.text.toString() == activity.getString(R.string.path_format, copy.absolutePath) }
        assertEquals(2, videos.itemCount)
    }

    @Test
    fun recordsLockedFolderDropsUnlockedAndDeletedRows() {
        val older = video("2024-05-01", "10։00։00 2024-05-01.mp4")
        val newer = video("2024-05-02", "10։00։00 2024-05-02.mp4")
        // Both videos are locked, so the locked folder lists them across days.
        for (file in listOf(older, newer)) {
            File(RecordingStore().getLockedDir(), "${file.parentFile!!.name}/${file.name}").apply { parentFile!!.mkdirs() }.createNewFile()
        }
        val activity = main()
        val records = activity.supportFragmentManager.findFragmentByTag("f0") as RecordsFragment
        val b = records.binding
        val videos = records.videoListAdapter
        // Before any tap the newest day folder is shown, holding one video.
        settle { videos.itemCount == 1 }
        tap(b.folderList, 0)
        settle { videos.items.map { it.file } == listOf(newer, older) }

        // Unlocking removes the tapped row, not another
        tap(b.videoList, 1)
        b.lockButton.performClick()
        assertEquals(listOf(newer), videos.items.map { it.file })

        // Deleting a video kept in the app's storage removes its row
        tap(b.videoList, 0)
        b.deleteButton.performClick()
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The file is gone from disk, and its row from the list.
        assertFalse(newer.exists())
        assertEquals(0, videos.itemCount)
    }

    @Test
    fun setupShowsRulesAsksForAdbAndSaves() {
        // Stored and flushed before the activity starts, so Setup opens with these values.
        PropertyStore.setProperty(true, "SaveOnSdcard")
        PropertyStore.setProperty(300000L, "VideoDuration")
        PropertyStore.flush()
        val logs = File(app.externalCacheDir, "logs").apply { mkdirs() }
        File(logs, "2024-01-01.log").writeText("old")
        File(logs, "2024-01-02.log").writeText("new log")
        val activity = main()
        val setup = activity.page<SetupFragment>(1)
        val b = setup.binding
        assertFalse(b.sentryModeSwitch.isChecked)
        // The duration spinner is only enabled while sentry mode is on.
        assertFalse(b.videoDurationSpinner.isEnabled)
        // A stored 300000 ms shows at position 2; position 3 saves 600000 ms further below.
        assertEquals(2, b.videoDurationSpinner.selectedItemPosition)
        // Saving to the card shows the card's free-space row and hides the internal one until the
        // switch is turned off.
        assertEquals(View.VISIBLE, b.sdcardMinRemainingFreeSpaceRoot.visibility)
        assertEquals(View.GONE, b.internalMinRemainingFreeSpaceRoot.visibility)
        assertEquals(View.GONE, b.stopWhenPowerOnSwitchRoot.visibility)
        b.saveToSdcardSwitch.isChecked = false
        assertEquals(View.VISIBLE, b.internalMinRemainingFreeSpaceRoot.visibility)
        assertEquals(View.GONE, b.allowCoverDriveRecordRoot.visibility)
        // Keeping recording after power off reveals the remaining battery row.
        b.continueRecordWhenPowerOffSwitch.isChecked = true
        assertEquals(View.VISIBLE, b.remainingBatteryPowerRoot.visibility)

        // Sentry mode needs the bridge: with ADB off it is refused and asked for
        b.sentryModeSwitch.isChecked = true
        assertFalse(b.sentryModeSwitch.isChecked)
        assertEquals(activity.getString(R.string.please_open_adb2), lastMessage())
        lastDialog().dismiss()
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Now ADB is on the switch stays on, and the spinner is enabled.
        b.sentryModeSwitch.isChecked = true
        assertTrue(b.videoDurationSpinner.isEnabled)
        b.sentryModeSwitch.isChecked = false

        b.videoDurationSpinner.setSelection(3)
        b.saveButton.performClick()
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        // Reloads the saved file, so the values below come from disk and not from memory.
        PropertyStore.load()
        assertEquals(600000L, AppSettings.videoDuration)
        assertFalse(AppSettings.saveOnSdcard)
        assertTrue(AppSettings.continueRecordWhenPowerOff)

        b.seeLogsButton.performClick()
        val list = lastDialog()
        val names = (0 until list.listView.adapter.count).map { list.listView.adapter.getItem(it).toString() }
        // Log names are listed newest first; clicking one shows its text.
        assertEquals(names.sortedDescending(), names)
        shadowOf(list).clickOnItem(names.indexOf("2024-01-02.log"))
        assertEquals("new log", lastMessage())
    }

    @Test
    fun aboutOpensDialogsCameraAndRemoteFailure() {
        val activity = main()
        val about = activity.page<AboutFragment>(2)
        val b = about.binding
        // The expired label is visible in this setup.
        assertEquals(View.VISIBLE, b.expired.visibility)
        for (qr in listOf(b.wechat, b.alipay)) {
            qr.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            // The image dialog closes when its custom view is tapped; the id is read through
            // Glide's R class.
            dialog.window!!.findViewById<View>(com.bumptech.glide.R.id.custom).performClick()
            assertFalse(dialog.isShowing)
        }
        b.openLocalCameraActivity.performClick()
        assertEquals(BydCameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        b.supportedModels.performClick()
        // The title is compared to a fixed literal, not a string resource.
        assertEquals("已知适配车型", shadowOf(lastDialog()).title.toString())
        b.updateLogs.performClick()
        assertTrue(lastDialog().isShowing)
        // The model query names are hidden (blank here): the check reports what the query gave
        b.checkIsSupported.performClick()
        assertEquals(activity.getString(R.string.able_to_supported, ""), lastMessage())
        // The remote camera's target is hidden (blank here): its launch fails visibly
        b.openRemoteCameraActivity.performClick()
        val failed = activity.getString(R.string.failed_to_start_start_manager)
        // Waits for the failure dialog; runCatching covers the time before any alert dialog
        // exists.
        settle { runCatching { lastMessage() == failed }.getOrDefault(false) }
    }

    @Test
    fun guideNeedsAgreementStoresInitializedAndTestsShell() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val b = guide.findViewById<View>(R.id.confirm)
        // Without agreement the confirm button does not finish the guide.
        b.performClick()
        assertFalse(guide.isFinishing)
        b.rootView.findViewById<View>(R.id.requireOpenAdb).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(guide).nextStartedActivity.action)

        // The shell test goes through the bridge: no daemon fails, a daemon passes
        val shellTest = b.rootView.findViewById<View>(R.id.requireOpenShellTest)
        // This class's setUp never starts AdbDaemon, so the first click fails and the second
        // succeeds.
        shellTest.performClick()
        settle { runCatching { lastMessage() == guide.getString(R.string.please_open_adb) }.getOrDefault(false) }
        AdbDaemon.start()
        shellTest.performClick()
        settle { runCatching { lastMessage() == guide.getString(R.string.setup_successful) }.getOrDefault(false) }

        b.rootView.findViewById<android.widget.CheckBox>(R.id.agreed).isChecked = true
        b.performClick()
        assertTrue(guide.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(guide).resultCode)
        // Confirming with agreement stores Initialized and returns RESULT_OK.
        assertEquals(true, PropertyStore.properties["Initialized"])

        val exit = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // A second guide instance checks that exit returns RESULT_CANCELED.
        exit.findViewById<View>(R.id.exit).performClick()
        assertTrue(exit.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(exit).resultCode)
    }

    @Test
    fun oldMainStartButtonStartsSentryService() {
        val old = Robolectric.buildActivity(MainActivityOld::class.java).setup().get()
        old.findViewById<View>(R.id.start).performClick()
        // The start button launches SentryService as a service, not as an activity.
        assertEquals(SentryService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
