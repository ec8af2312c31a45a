/*
 * A tab screen that lists recording folders and the videos inside them, and shows details and
 * playback for the chosen video. Folders are read from an internal videos directory and a recorder
 * directory on a shared background looper, merged by name, and sent back to the main thread with a
 * "locked" entry added at the top. Choosing a folder clears the video list and queues one listing
 * job on a single-thread pool, and its result replaces the list on the main thread. A FileObserver
 * on the folder's internal directory then removes, repoints or adds rows when files are deleted.
 * The selected folder, the selected video and the adapter's selectedPosition must agree, and every
 * change to them happens on the main thread.
 */
package com.fenvevia.smarttravel.fragments

import app.adapters.FolderAdapter
import app.adapters.VideoAdapter
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.FileObserver
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.bridge.SystemBridge
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import com.fenvevia.smarttravel.activities.GuideActivity
import com.fenvevia.smarttravel.activities.MainActivity
import com.fenvevia.smarttravel.activities.MainTabRefreshListener
import com.fenvevia.smarttravel.activities.ViewClickDispatcher
import com.fenvevia.smarttravel.databinding.FragmentRecordsBinding
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import config.AppSettings
import config.PropertyStore
import config.RecordingStore
import items.FolderItem
import items.VideoItem
import app.ui.BackgroundLooper
import app.ui.MainThread
import app.ui.listVideoFiles
import app.ui.shareVideoFile
import app.ui.showFragmentConfirm
import app.ui.showFragmentShortToastRes
import logging.ErrorReporter
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Selection lives in three places, selectedFolderItem, selectedVideoItem and
 * videoListAdapter.selectedPosition, so the handlers below reset or shift them together.
 */
class RecordsFragment(
    override val viewBindingClass: Class<FragmentRecordsBinding> = FragmentRecordsBinding::class.java
) : BaseTabFragment<FragmentRecordsBinding>() {
    /**
     * One worker with an unbounded queue, so folder loads run strictly one at a time and finish in
     * the order they were queued. The worker ends after a minute without work.
     */
    private val threadPool = ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    /**
     * Watches only the internal directory of the last loaded folder, and only for deletions.
     * setupFileObserver replaces it and onDestroyView stops it.
     */
    private var folderWatcher: FileObserver? = null
    /**
     * Both adapters are assigned in initView, so anything that reaches them before onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    lateinit var videoListAdapter: VideoAdapter
    lateinit var folderListAdapter: FolderAdapter
    /**
     * Set by a folder tap or by the automatic choice in loadFolderList. While it is null, a list
     * refresh only shows the "please select a folder" dialog.
     */
    var selectedFolderItem: FolderItem? = null
    /**
     * Cleared by onFolderChanged and after a delete. Copy, share, lock and delete all show a
     * dialog instead of acting while it is null.
     */
    var selectedVideoItem: VideoItem? = null

    /**
     * Copies only the bare name, for example "a.mp4" for /x/trip1/a.mp4, to the clipboard under
     * the label "filename".
     */
    private fun copySelectedVideoName() {
        selectedVideoItem?.let {
            val clipboard =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("filename", it.file.name)
            clipboard.setPrimaryClip(clip)
            showFragmentShortToastRes(R.string.filename_copied)
        } ?: showFragmentConfirm(R.string.please_select_a_video)
    }

    /**
     * Copies the absolute path and reuses the same "filename" clip label as the name copy.
     */
    private fun copySelectedVideoPath() {
        selectedVideoItem?.let {
            val clipboard =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("filename", it.file.absolutePath)
            clipboard.setPrimaryClip(clip)
            showFragmentShortToastRes(R.string.file_path_copied)
        } ?: showFragmentConfirm(R.string.please_select_a_video)
    }

    /**
     * The removal work sits inside the block passed to showFragmentConfirm together with the
     * confirm_delete text.
     */
    private fun deleteSelectedVideo() {
        val selectedVideo = selectedVideoItem ?: run {
            showFragmentConfirm(R.string.please_select_a_video)
            return
        }

        showFragmentConfirm(R.string.confirm_delete) {
            val recordingStore = RecordingStore()
            // The row leaves the list before its file goes, whichever folder is shown, so the
            // folder watcher never finds it.
            val selectedAdapter = videoListAdapter
            // When a row is highlighted, that position is removed and the highlight is cleared.
            // Otherwise the item is found by equality in the current list.
            val selectedPosition = selectedAdapter.selectedPosition
            if (selectedPosition > -1) {
                selectedAdapter.removeAt(selectedPosition)
                videoListAdapter.selectedPosition = -1
            } else {
                selectedAdapter.removeAt(selectedAdapter.items.indexOf(selectedVideo))
            }
            // An internal copy that still exists is deleted outright. Anything else gets an empty
            // marker at waiting_delete/<folder>/<name>, for example trip1/a.mp4, and
            // onFolderChanged later uses that marker to hide the file.
            if (selectedVideo.internal && selectedVideo.file.exists()) {
                selectedVideo.file.delete()
            } else {
                // External files are only marked for deletion
                val markerFile = File(recordingStore.getWaitingDeleteDir(), "${selectedVideo.file.parentFile?.getName()}/${selectedVideo.file.name}")
                markerFile.parentFile?.mkdirs()
                markerFile.createNewFile()
            }
            // The lock marker is dropped in both cases, so a deleted video no longer shows up in
            // the locked folder.
            recordingStore.deleteLocked(selectedVideo.file.parentFile?.getName(), selectedVideo.file.name)
            selectedVideoItem = null
            // Hides the details panel and player and pauses playback, because nothing is selected
            // anymore.
            binding.videoDetailsRoot.visibility = View.INVISIBLE
            binding.videoView.visibility = View.INVISIBLE
            Jzvd.goOnPlayOnPause()
            showFragmentShortToastRes(R.string.deleted)
        }
    }

    /**
     * All six buttons share one ViewClickDispatcher. Long presses on the name and path copy text,
     * and returning true consumes the long press.
     */
    private fun initListener() {
        val onClickListener = ViewClickDispatcher(this, 2)
        val onLongClickListener = View.OnLongClickListener { view ->
            when (view.id) {
                R.id.videoNameTextView -> copySelectedVideoName()
                R.id.videoPathTextView -> copySelectedVideoPath()
            }
            true
        }

        binding.let { currentBinding ->
            currentBinding.refreshVideoListButton.setOnClickListener(onClickListener)
            currentBinding.refreshFolderListButton.setOnClickListener(onClickListener)
            currentBinding.deleteButton.setOnClickListener(onClickListener)
            currentBinding.lockButton.setOnClickListener(onClickListener)
            currentBinding.shareButton.setOnClickListener(onClickListener)
            currentBinding.continuouslyButton.setOnClickListener(onClickListener)
            currentBinding.videoNameTextView.setOnLongClickListener(onLongClickListener)
            currentBinding.videoPathTextView.setOnLongClickListener(onLongClickListener)
            currentBinding.videoList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Glide loads are paused only while a fling is settling and resume on idle or
                    // drag, so thumbnails for rows flying past are not fetched.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        Glide.with(requireContext()).pauseRequests()
                    } else {
                        Glide.with(requireContext()).resumeRequests()
                    }
                }
            })
        }
    }

    /**
     * Passes showGuide = false, so a manual refresh of an empty folder list never opens the guide
     * or switches the page.
     */
    private fun refreshFolderList() {
        binding.refreshFolderListRoot.visibility = View.INVISIBLE
        loadFolderList(false)
    }

    /**
     * The previous watcher is stopped first so only one directory is observed at a time. This
     * FileObserver(File, Int) constructor needs API 29.
     */
    private fun setupFileObserver(parentFile: File) {
        folderWatcher?.stopWatching()
        folderWatcher = object : FileObserver(parentFile, FileObserver.DELETE) {
            override fun onEvent(event: Int, fileName: String?) {
                if (fileName == null) return
                // The list is read and changed on the main thread only, like every other change
                // to it, so no index goes stale between the lookup and its use.
                MainThread.runOnMainThread {
                    // A deletion that arrives after the fragment is detached is dropped before it
                    // touches the adapter or the binding.
                    if (isDetached) return@runOnMainThread
                    // Rows are matched by bare file name only, not by folder.
                    val itemIndex = videoListAdapter.items.indexOfFirst { it.file.name == fileName }
                    if (itemIndex > -1) {
                        val existingItem = videoListAdapter.items[itemIndex]
                        // An internal copy is gone: fall back to the recorder's copy
                        if (existingItem.internal) {
                            existingItem.internal = false
                            existingItem.file = File(
                                RecordingStore.StorageHelper.findRecorderDir(),
                                "${existingItem.file.parentFile?.getName()}/${existingItem.file.name}"
                            )
                        }
                        // If that copy exists and is the video on show, the details are reloaded
                        // for the new path and size, and playback continues if it was playing.
                        if (existingItem.file.exists()) {
                            if (selectedVideoItem == existingItem) {
                                val isPlaying = binding.videoView.state == Jzvd.STATE_PLAYING
                                loadVideoDetails(existingItem, isPlaying)
                            }
                        } else {
                            val adapter = videoListAdapter
                            // Keeps the highlight on the same item. For example, with row 5
                            // selected and row 2 removed, selectedPosition becomes 4. Removing the
                            // selected row itself clears the highlight and hides the details.
                            if (itemIndex == adapter.selectedPosition) {
                                adapter.selectedPosition = -1
                                if (binding.videoDetailsRoot.visibility == View.VISIBLE) {
                                    binding.videoDetailsRoot.visibility = View.INVISIBLE
                                    binding.videoView.visibility = View.INVISIBLE
                                    Jzvd.goOnPlayOnPause()
                                }
                            } else if (itemIndex < adapter.selectedPosition) {
                                adapter.selectedPosition--
                            }
                            adapter.removeAt(itemIndex)
                        }
                    } else {
                        // A deleted name that is not listed may still exist in the recorder
                        // directory for the shown folder, for example one filtered out at load. If
                        // that file exists, it is inserted at the top as an external row.
                        selectedFolderItem?.let { folder ->
                            val newFile = File(
                                RecordingStore.StorageHelper.findRecorderDir(),
                                "${folder.name}/$fileName"
                            )
                            if (newFile.exists()) {
                                val isLocked = RecordingStore().hasLockedName(fileName)
                                val newVideoItem = VideoItem(newFile, false, isLocked)
                                binding.refreshVideoListRoot.visibility = View.INVISIBLE
                                videoListAdapter.items.add(0, newVideoItem)
                                videoListAdapter.notifyItemInserted(0)
                                // Inserting at index 0 pushes every row down one, so a live
                                // highlight moves from 3 to 4.
                                if (videoListAdapter.selectedPosition > -1) {
                                    videoListAdapter.selectedPosition++
                                }
                            }
                        }
                    }
                }
            }
        }.apply { startWatching() }
    }

    /**
     * Toggles the button, stores the new state under "PlayContinuously" and flushes it to storage
     * at once.
     */
    private fun setupPlayContinuously() {
        binding.continuouslyButton.isSelected = !binding.continuouslyButton.isSelected
        PropertyStore.setProperty(binding.continuouslyButton.isSelected, "PlayContinuously")
        PropertyStore.flush()
    }

    private fun shareSelectedVideo() {
        selectedVideoItem?.let {
            shareVideoFile(requireContext(), it.file)
        } ?: showFragmentConfirm(R.string.please_select_a_video)
    }

    /**
     * The button state and item.locked flip together. Locking creates an empty marker at <locked
     * dir>/<folder>/<name>, and unlocking removes it through deleteLocked.
     */
    private fun lockSelectedVideo() {
        selectedVideoItem?.let { selectedVideo ->
            binding.lockButton.isSelected = !binding.lockButton.isSelected
            selectedVideo.locked = binding.lockButton.isSelected

            val recordingStore = RecordingStore()
            if (binding.lockButton.isSelected) {
                val markerFile = File(recordingStore.getLockedDir(), "${selectedVideo.file.parentFile?.getName()}/${selectedVideo.file.name}")
                markerFile.parentFile?.mkdirs()
                markerFile.createNewFile()
                showFragmentShortToastRes(R.string.video_locked)
            } else {
                recordingStore.deleteLocked(selectedVideo.file.parentFile?.getName(), selectedVideo.file.name)
                showFragmentShortToastRes(R.string.video_unlocked)
                selectedFolderItem?.let { folder ->
                    // In the locked folder an unlocked video leaves the list
                    if (folder.internalFile == null && folder.externalFile == null &&
                        folder.name == getString(R.string.locked)
                    ) {
                        val selectedPosition = videoListAdapter.selectedPosition
                        if (selectedPosition > -1) {
                            videoListAdapter.removeAt(selectedPosition)
                            videoListAdapter.selectedPosition = -1
                        }
                    }
                }
            }
        } ?: showFragmentConfirm(R.string.please_select_a_video)
    }

    override fun onBackPressed(): Boolean {
        // The player gets the back press first, and its result tells the host whether the press
        // was consumed.
        return Jzvd.backPress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases every player and stops the watcher, so no deletion event reaches a destroyed
        // view.
        Jzvd.releaseAllVideos()
        folderWatcher?.stopWatching()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 123 is the guide started from loadFolderList. Any result other than
        // RESULT_OK shows a toast and closes the host activity.
        if (requestCode == 123 && resultCode != Activity.RESULT_OK) {
            showFragmentShortToastRes(R.string.no_access_permission)
            activity?.finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused and resumed only while the player is visible, that is, while a video
        // is shown.
        if (binding.videoView.visibility == View.VISIBLE) {
            Jzvd.goOnPlayOnPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (binding.videoView.visibility == View.VISIBLE) {
            Jzvd.goOnPlayOnResume()
        }
    }

    override fun onViewCreated() {
        // initView must come first because it assigns the adapters that loadFolderList's
        // main-thread block uses.
        initView()
        loadFolderList()
    }

    private fun loadFolderList(showGuide: Boolean = true) {
        // Lazily start the shared background thread
        val handler = synchronized(BackgroundLooper::class.java) {
            if (BackgroundLooper.instance == null) {
                val looperThread = BackgroundLooper()
                BackgroundLooper.instance = looperThread
                looperThread.start()
                BackgroundLooper.handler = Handler(looperThread.looper)
            }
            BackgroundLooper.handler!!
        }
        handler.post {
            val videosDir = RecordingStore.StorageHelper.videosDir
            val recorderDir = RecordingStore.StorageHelper.findRecorderDir()
            // Only subdirectories with at least one entry count, because list() returns null for a
            // plain file and an empty array for an empty directory. A missing recorder directory
            // yields no external folders.
            val internalFolders = videosDir.listFiles { file ->
                val files = file.list()
                !files.isNullOrEmpty()
            } ?: emptyArray<File>()
            val externalFolders = recorderDir?.listFiles { file ->
                val files = file.list()
                !files.isNullOrEmpty()
            } ?: emptyArray<File>()
            val internalGroups = internalFolders.map { FolderItem(it.name, it) }
            val externalGroups = externalFolders.map { FolderItem(it.name, null, it) }
            // External folders come first, and groupBy keeps that order. For "trip1" present in
            // both places, the group is [external trip1, internal trip1], and the external item
            // takes the internal directory.
            val earlierList = externalGroups + internalGroups
            val groupedFolders = earlierList.groupBy { it.name }
            val folders = groupedFolders.map { (_, group) ->
                group[0].apply {
                    if (group.size == 2) {
                        if (internalFile == null) {
                            internalFile = group[1].internalFile
                        } else if (externalFile == null) {
                            externalFile = group[1].externalFile
                        }
                    }
                }
            }
            // Names are compared as plain strings, so "trip9" sorts before "trip10".
            val sortedFolderGroups = folders.sortedByDescending { it.name }.toMutableList()
            if (sortedFolderGroups.isNotEmpty()) {
                val protectedFiles = setOf(
                    "properties.xml",
                    "locked",
                    "waiting_delete",
                    "mmkv.default",
                    "mmkv.default.crc"
                )
                val sourceFileNames = sortedFolderGroups.map { it.name }
                val validFileNames = sortedFolderGroups.map { "${it.name}.crc" }
                val validFiles = (validFileNames + sourceFileNames).toSet()
                // Remove MMKV files of folders that no longer exist
                val mmkvFiles = File(MMKV.getRootDir()).listFiles()?.toMutableSet()?.apply {
                    removeIf { item -> protectedFiles.contains(item.getName()) }
                } ?: emptySet<File>()
                mmkvFiles.forEach { file ->
                    if (!validFiles.contains(file.getName())) {
                        file.delete()
                    }
                }
                val lockedFolder = FolderItem(getString(R.string.locked))
                // The locked entry has no directories and always sits at index 0, ahead of the
                // real folders.
                sortedFolderGroups.add(0, lockedFolder)
            }
            MainThread.runOnMainThread {
                if (!isDetached) {
                    // With no folders and showGuide set, the guide opens unless sentry mode is on,
                    // but only when the "Initialized" property is not true or SystemBridge reports
                    // it disabled. A null context counts as enabled. Then the main activity moves
                    // to page 1.
                    if (sortedFolderGroups.isEmpty()) {
                        if (showGuide) {
                            if (!AppSettings.sentryModeEnabled) {
                                PropertyStore.checkInitialized("readProperty")
                                val initialized = PropertyStore.properties["Initialized"] as? Boolean ?: false
                                if (!initialized ||
                                    context?.let { SystemBridge.isEnabled(it) } == false
                                ) {
                                    startActivityForResult(
                                        Intent(requireActivity(), GuideActivity::class.java),
                                        123
                                    )
                                }
                            }
                            (activity as? MainActivity)?.setPagePosition(1)
                        }
                        binding.refreshFolderListRoot.visibility = View.VISIBLE
                    } else {
                        // Index 1 is the first real folder by the descending sort, and it is
                        // selected automatically.
                        val selectedFolder = sortedFolderGroups.getOrNull(1)
                        selectedFolder?.let {
                            selectedFolderItem = it
                            it.selected = true
                            onFolderChanged(it)
                        }
                        folderListAdapter.let { adapter ->
                            val oldSize = adapter.items.size
                            adapter.notifyItemRangeRemoved(0, oldSize)
                            adapter.items = sortedFolderGroups
                            adapter.notifyItemRangeInserted(0, sortedFolderGroups.size)
                        }
                    }
                }
            }
        }
    }

    /**
     * The size is shown in MiB. For example, 5,242,880 bytes gives 5.0. keepPlaying is handed to
     * the player's setUp.
     */
    fun loadVideoDetails(
        videoItem: VideoItem,
        keepPlaying: Boolean = false
    ) {
        binding.videoView.apply {
            this.visibility = View.VISIBLE
            setUp(videoItem, binding.videoDurationTextView, keepPlaying)
        }
        binding.videoDetailsRoot.visibility = View.VISIBLE
        binding.lockButton.isSelected = videoItem.locked
        binding.videoNameTextView.text =
            getString(R.string.filename_format, videoItem.file.name)
        binding.videoSizeTextView.text = getString(
            R.string.size_format,
            videoItem.file.length() / 1024.0 / 1024.0
        )
        binding.videoPathTextView.text =
            getString(R.string.path_format, videoItem.file.absolutePath)
    }

    /**
     * Pull-to-refresh passes byUser = true so the loading bar stays hidden while the refresh
     * spinner is visible.
     */
    private fun refreshVideoList(byUser: Boolean = false) {
        selectedFolderItem?.let {
            binding.refreshVideoListRoot.visibility = View.INVISIBLE
            onFolderChanged(it, byUser)
        } ?: run {
            showFragmentConfirm(R.string.please_select_a_folder)
            binding.refreshLayout.isRefreshing = false
        }
    }

    /**
     * The list and selection are cleared synchronously. Clearing the queue drops loads that have
     * not started, but a running load still posts its result, and posts land in order, so the last
     * folder queued wins.
     */
    private fun onFolderChanged(folderItem: FolderItem, refreshKeepDetails: Boolean = false) {
        selectedVideoItem = null
        videoListAdapter.selectedPosition = -1
        binding.videoDetailsRoot.visibility = View.INVISIBLE
        binding.videoView.visibility = View.INVISIBLE
        if (!refreshKeepDetails) {
            binding.loadingProgressBar.visibility = View.VISIBLE
        }
        Jzvd.goOnPlayOnPause()
        videoListAdapter.let {
            val oldSize = it.itemCount
            it.items.clear()
            it.notifyItemRangeRemoved(0, oldSize)
            it.selectedPosition = -1
        }
        threadPool.queue.clear()
        threadPool.execute {
            val videoItems = runCatching {
                val recordingStore = RecordingStore()
                val videos = when {
                    // Only files larger than 5 KB (5120 bytes) are listed. External files with a
                    // waiting-delete marker are skipped, and each file's lock state comes from its
                    // bare name.
                    folderItem.internalFile != null || folderItem.externalFile != null -> {
                        // Files of 5 KB or less are skipped
                        val internalFiles =
                            folderItem.internalFile?.listVideoFiles() ?: emptyList()
                        val internalFilesList =
                            internalFiles.filter { it.length() > 5 * 1024 }.map {
                                VideoItem(
                                    it,
                                    true,
                                    recordingStore.hasLockedName(it.getName())
                                )
                            }
                        val externalFiles =
                            folderItem.externalFile?.listVideoFiles() ?: emptyList()
                        val externalFilesList =
                            externalFiles.filter { it.length() > 5 * 1024 }.mapNotNull {
                                if (recordingStore.hasWaitingDeleteName(it.getName())) {
                                    null
                                } else {
                                    VideoItem(
                                        it,
                                        false,
                                        recordingStore.hasLockedName(it.getName())
                                    )
                                }
                            }
                        externalFilesList + internalFilesList
                    }

                    // The locked folder lists the store's pending files. A file counts as internal
                    // when its path begins with the internal root, and every row is marked locked.
                    folderItem.name == getString(R.string.locked) -> {
                        val internalRootPath = RecordingStore.StorageHelper.getInternalRootDir().absolutePath
                        val files =
                            recordingStore.getPendingFiles()
                        val videos = files.map {
                            val internal = it.absolutePath.startsWith(internalRootPath)

                            VideoItem(it, internal, true)
                        }
                        videos
                    }

                    else ->
                        emptyList<VideoItem>()
                }
                // The sort is by file name descending, so "b.mp4" comes before "a.mp4".
                videos.sortedByDescending { it.file.name }.toMutableList()
            }.onFailure {
                // A failure is reported only when ErrorReporter allows it, and the list falls back
                // to empty, which shows the empty-state view.
                if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                    CrashReport.postCatchedException(it)
                }
            }.getOrElse { ArrayList() }

            MainThread.runOnMainThread {
                if (!isDetached) {
                    // The result replaces the list wholesale, then the progress bar and the
                    // refresh spinner are hidden.
                    videoListAdapter.let {
                        val oldSize = it.items.size
                        it.notifyItemRangeRemoved(0, oldSize)
                        it.items = videoItems
                        it.notifyItemRangeInserted(0, videoItems.size)
                        binding.loadingProgressBar.visibility = View.INVISIBLE
                        binding.refreshVideoListRoot.visibility =
                            if (videoItems.isEmpty()) View.VISIBLE else View.INVISIBLE
                        binding.refreshLayout.isRefreshing = false
                    }
                }
            }

            // Runs on the main thread after the result is posted, and only while the view is there,
            // so onDestroyView stops every watcher; a folder with no internal directory keeps the
            // previous watcher.
            folderItem.internalFile?.let { MainThread.runOnMainThread { if (view != null) setupFileObserver(it) } }
        }
    }

    private fun initView() {
        binding.let { currentBinding ->
            currentBinding.continuouslyButton.isSelected = AppSettings.playContinuously
            currentBinding.folderList.adapter =
                FolderAdapter(requireContext(), mutableListOf()).apply { folderListAdapter = this }
                    .apply {
                        listener = { item, _ ->
                            selectedFolderItem = item
                            // The tapped folder becomes the one highlighted row.
                            items.forEach { it.selected = it === item }
                            notifyItemRangeChanged(0, itemCount)
                            onFolderChanged(item)
                        }
                    }
            currentBinding.refreshLayout.let { layout ->
                layout.setColorSchemeResources(R.color.teal_200)
                layout.setProgressBackgroundColorSchemeResource(R.color.gray)

                // MainTabRefreshListener receives this fragment to handle the pull-to-refresh
                // gesture.
                layout.setOnRefreshListener(MainTabRefreshListener(this))
            }
            currentBinding.videoList.adapter =
                VideoAdapter(requireContext(), mutableListOf()).apply { videoListAdapter = this }.apply {
                    // A tap records the item, passes its position to the adapter's select and
                    // shows its details.
                    listener = { item, position ->
                        selectedVideoItem = item
                        select(position)
                        loadVideoDetails(item)
                    }
                }
            // When continuous play is on, the previous list entry plays next
            currentBinding.videoView.setupNextVideo = nextVideo@{
                // Returning null stops continuous play. With row 3 selected, row 2 plays next, and
                // at row 0, or with no selection (-2), playback stops.
                val currentAdapter = videoListAdapter
                if (!AppSettings.playContinuously) return@nextVideo null
                val nextIndex = currentAdapter.selectedPosition - 1
                if (nextIndex <= -1) return@nextVideo null
                val newVideo = currentAdapter.items[nextIndex]
                selectedVideoItem = newVideo
                if (nextIndex > -1 && nextIndex < currentAdapter.itemCount) {
                    // The new row becomes the one highlighted row, as a tapped row does.
                    currentAdapter.select(nextIndex)
                }
                // keepPlaying = true starts the chosen video without a further tap.
                loadVideoDetails(newVideo, true)
                newVideo
            }
        }

        initListener()
    }

    companion object {
        @JvmStatic
        fun onButtonClick(fragment: RecordsFragment, view: View) {
            when (view.id) {
                R.id.continuouslyButton -> fragment.setupPlayContinuously()
                R.id.deleteButton -> fragment.deleteSelectedVideo()
                R.id.lockButton -> fragment.lockSelectedVideo()
                R.id.refreshFolderListButton -> fragment.refreshFolderList()
                R.id.refreshVideoListButton -> fragment.refreshVideoList()
                R.id.shareButton -> fragment.shareSelectedVideo()
            }
        }

        /** Pull to refresh: reloads the selected folder, keeping the loading bar hidden. */
        @JvmStatic
        fun refreshVideoListStatic(fragment: RecordsFragment) {
            fragment.refreshVideoList(true)
        }
    }
}
