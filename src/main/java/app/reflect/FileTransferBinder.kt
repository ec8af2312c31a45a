package app.reflect

import android.app.ActivityThread
import android.icu.text.SimpleDateFormat
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.ui.AppFlags
import app.ui.MainThread
import app.ui.isStorageLow
import app.ui.listVideoFiles
import app.ui.showLongToastRes
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import config.AppSettings
import config.RecordingStore
import logging.ErrorReporter
import logging.Logger
import java.io.File
import java.util.Hashtable
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.concurrent.thread

internal class FileTransferBinder(
    val service: WallpaperWatchdog,
) : Binder("KingAnacondaCommunicationBinder") {

    internal val processingFiles = Hashtable<Int, LinkedHashSet<String>>()

    public override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        return when (code) {
            INBOX_REQUEST_DELETE -> data.runCatching {
                enforceInterface(INTERFACE_DESCRIPTOR)
                WallpaperServiceFetcher.fetch(service.application)
            }.reportAndMatchPackage()
            INBOX_MEDIA_FILES -> {
                val task = TransferTask(data, this, reply)
                val result = data.runCatching {
                    enforceInterface(INTERFACE_DESCRIPTOR)
                    (task() as Boolean).also { reply?.writeNoException() }
                }.reportAndMatchPackage()
                result.exceptionOrNull()?.let { throw RuntimeException(it) }
                return result.getOrThrow()
            }
            INBOX_ACKNOWLEDGE -> data.runCatching {
                enforceInterface(INTERFACE_DESCRIPTOR)
                service.announceStarted()
                readStrongBinder()?.linkToDeath(BinderDeathRecipient(this@FileTransferBinder, 0), 0)
            }.reportAndMatchPackage()
            INBOX_REQUEST_RESTART -> data.runCatching {
                enforceInterface(INTERFACE_DESCRIPTOR)
                WallpaperRestarter.restart()
            }.reportAndMatchPackage()
            INBOX_COMMAND_STOP -> data.runCatching {
                enforceInterface(INTERFACE_DESCRIPTOR)
                service.killProcess()
            }.reportAndMatchPackage()
            INBOX_COMMAND_CHECK -> data.runCatching {
                enforceInterface(INTERFACE_DESCRIPTOR)
                thread(block = FreeSpaceTask)
            }.reportAndMatchPackage()
            else -> return super.onTransact(code, data, reply, flags)
        }.let { true }
    }

    object BinderClient {

        fun queueFiles(vararg targetFiles: String) {
            queuedFiles += targetFiles.asList()
        }

        fun sendFiles(binder: IBinder, vararg targetFiles: String) {
            val input = targetFiles.toSet() + queuedFiles
            queuedFiles.clear()
            if (input.isEmpty()) return
            input.chunked(100).forEach { chunk ->
                sendFileList(binder, chunk)
            }
        }

        fun notifyBinder(binder: IBinder, payload: String, includeBinder: Boolean) {
            Logger.log("\u901A\u77E5\u901A\u8BAFbinder\u5DF2\u63A5\u6536")
            val data = Parcel.obtain()
            data.runCatching {
                writeInterfaceToken(INTERFACE_DESCRIPTOR)
                if (includeBinder) writeStrongBinder(Binder(payload))
                binder.transact(INBOX_ACKNOWLEDGE, this, null, IBinder.FLAG_ONEWAY)
            }.reportAndMatchPackage()
            data.recycle()
        }

        fun sendExit(binder: IBinder) {
            Logger.log("\u7ED3\u675FKingAnaconda\u8FDB\u7A0B")
            val data = Parcel.obtain()
            data.runCatching {
                writeInterfaceToken(INTERFACE_DESCRIPTOR)
                binder.transact(INBOX_COMMAND_STOP, this, null, IBinder.FLAG_ONEWAY)
            }.reportAndMatchPackage()
            data.recycle()
        }

        fun sendResetRequest(binder: IBinder) {
            val data = Parcel.obtain()
            data.runCatching {
                writeInterfaceToken(INTERFACE_DESCRIPTOR)
                binder.transact(INBOX_REQUEST_RESTART, this, null, IBinder.FLAG_ONEWAY)
            }.reportAndMatchPackage()
            data.recycle()
        }

        fun sendFileList(binder: IBinder, files: List<String>) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            data.runCatching {
                writeInterfaceToken(INTERFACE_DESCRIPTOR)
                writeStringArray(files.toTypedArray())
                binder.transact(INBOX_MEDIA_FILES, data, reply, 0)
            }.reportAndMatchPackage()
                .getOrDefault(false)
                .let {
                    reply.runCatching {
                        val copiedFiles = readStringArray()
                        if (copiedFiles != null) {
                            if (copiedFiles.size == files.size && "" !in copiedFiles) {
                                Logger.log("\u6210\u529F\u4F20\u8F93${copiedFiles.size}\u4E2A\u89C6\u9891\u6587\u4EF6")
                            } else {
                                Logger.log("\u4F20\u8F93\u89C6\u9891\u6587\u4EF6\u6210\u529F${copiedFiles.size}\u4E2A\uFF0C\u5931\u8D25${files.size - copiedFiles.size}")
                                if ("" in copiedFiles && !AppFlags.isSilentMode()) {
                                    MainThread.runOnMainThread(StorageFullNotifier)
                                }
                                // Files that were not transferred are kept for the next send
                                files.filter { it !in copiedFiles }
                                    .takeIf { it.isNotEmpty() }
                                    ?.let { remaining ->
                                        queueFiles(*remaining.toTypedArray())
                                    }
                            }
                        }
                        readException()
                    }.reportAndMatchPackage()
                }
            reply.recycle()
            data.recycle()
        }

        private object StorageFullNotifier : () -> Unit {
            override fun invoke() {
                val ctx = ActivityThread.currentApplication()
                ctx.showLongToastRes(R.string.external_storage_is_full)
            }
        }
    }

    companion object {
        private const val INTERFACE_DESCRIPTOR = "KingAnacondaCommunicationBinder"
        private const val INBOX_ACKNOWLEDGE = 2
        private const val INBOX_REQUEST_DELETE = 3
        private const val INBOX_MEDIA_FILES = 4
        private const val INBOX_REQUEST_RESTART = 5
        private const val INBOX_COMMAND_STOP = 6
        private const val INBOX_COMMAND_CHECK = 8

        val queuedFiles = LinkedHashSet<String>()

        /** The SD card's root; the property `smarttravel.sdcard` points it elsewhere on a host without one. */
        val sdcard: String get() = System.getProperty("smarttravel.sdcard", "/storage/sdcard")

        /** Deletes the oldest unlocked recordings until the storage of [file] is no longer low. */
        fun freeUpSpace(binder: FileTransferBinder, file: File): Boolean {
            WallpaperServiceFetcher.fetch(binder.service.application)
            if (!file.isStorageLow(AppSettings.sdcardMinRemainingFreeSpace)) return true
            val recordingStore = RecordingStore()
            recordingStore.externalFiles.forEach {
                it.delete()
                recordingStore.deleteWaitingDelete(it.parentFile?.name, it.name)
            }
            if (!AppSettings.allowCoverDriveRecords) {
                deleteEmptyDirs(file)
                return false
            }
            val eventTemplate = SimpleDateFormat("HH\u0589mm\u0589ss yyyy-MM-dd", Locale.getDefault())
            val normalTemplate = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
            val timeMap = HashMap<Long, File>()
            // Files whose names do not match the pattern are skipped
            for (video in file.listVideoFiles()) {
                try {
                    timeMap[eventTemplate.parse(video.name).time] = video
                } catch (e: Exception) {
                }
            }
            for (video in File(sdcard, "Recorder/Normal").listVideoFiles()) {
                try {
                    timeMap[normalTemplate.parse(video.name).time] = video
                } catch (e: Exception) {
                }
            }
            val sortedFiles = timeMap.keys
                .let {
                    if (it.size > 1) it.sorted() else it
                }
                .map { timeMap[it]!! }
            for (target in sortedFiles) {
                if (recordingStore.hasLockedName(target.name)) {
                    Logger.log("\u6587\u4EF6$target \u5DF2\u9501\u5B9A\uFF0C\u5FFD\u7565\u5220\u9664\u64CD\u4F5C")
                } else {
                    target.delete()
                }
                if (!file.isStorageLow(AppSettings.sdcardMinRemainingFreeSpace)) {
                    deleteEmptyDirs(file)
                    return true
                }
            }
            deleteEmptyDirs(file)
            return false
        }

        fun deleteEmptyDirs(files: File) {
            val entries = files.listFiles() ?: return
            entries.forEach {
                if (it.isDirectory && it.list().isNullOrEmpty()) {
                    it.deleteRecursively()
                }
            }
        }
    }
}

/** Posts a failure to Bugly when [ErrorReporter] accepts it for the app package. */
private fun <T> Result<T>.reportAndMatchPackage(): Result<T> {
    val error = exceptionOrNull()
    if (error != null && ErrorReporter.shouldReport(error, "com.fenvevia.smarttravel2")) {
        CrashReport.postCatchedException(error)
    }
    return this
}
