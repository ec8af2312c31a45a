package app.reflect

import android.icu.text.SimpleDateFormat
import android.os.Parcel
import config.RecordingStore
import logging.Logger
import java.io.File
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale

/** Copies the requested recordings into the full-time recorder folder and writes the handled paths to [reply]. */
internal class TransferTask(
    private val data: Parcel,
    private val binder: FileTransferBinder,
    private val reply: Parcel?,
) : () -> Any {
    override fun invoke(): Any {
        val requested = data.readStringArray()!!
        val filtered = if (binder.processingFiles.isEmpty()) {
            requested.toList()
        } else {
            val reserved = binder.processingFiles.values.flatten().toSet()
            requested.filter { it !in reserved }
        }
        val paths = LinkedHashSet(filtered)
        val storeForCleanup = RecordingStore()
        storeForCleanup.externalFiles.forEach {
            it.delete()
            storeForCleanup.deleteWaitingDelete(it.parentFile?.name, it.name)
        }
        if (paths.isEmpty()) {
            reply?.writeStringArray(requested)
            return true
        }
        val sessionKey = paths.hashCode()
        binder.processingFiles[sessionKey] = paths
        val fullFormatter = SimpleDateFormat("HH\u0589mm\u0589ss yyyy-MM-dd", Locale.getDefault())
        val dayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val handledPaths = mutableListOf<String>()
        try {
            val outBase = File(FileTransferBinder.sdcard, "FullTimeRecorder")
            for (path in paths) {
                runCatching {
                    if (!FileTransferBinder.freeUpSpace(binder, outBase)) {
                        handledPaths += ""
                        Logger.log("\u4F20\u8F93\u6587\u4EF6\u5931\u8D25\uff0c\u65E0\u6CD5\u817E\u51FA\u66F4\u591A\u7A7A\u95F4")
                        return false
                    }
                    val entry = File(path)
                    entry.lastModified()
                    if (entry.exists()) {
                        var day = File(outBase, dayFormatter.format(Date(fullFormatter.parse(entry.name).time)))
                        if (!day.exists()) day.mkdirs()
                        day = File(day, entry.name)
                        day.lastModified()
                        if (entry.length() != 0L && entry.length() >= day.length()) {
                            entry.copyTo(day, true)
                        } else {
                            Logger.log("\u6E90\u6587\u4EF6$entry\u5DF2\u635F\u574F\uff0c\u5FFD\u7565\u590D\u5236")
                        }
                        entry.delete()
                    } else {
                        Logger.log("$entry\u6587\u4EF6\u4E0D\u5B58\u5728\uff0c\u5FFD\u7565\u590D\u5236")
                    }
                    handledPaths += path
                }.onFailure {
                    Logger.log("$path\u4F20\u8F93\u5931\u8D25\uff1a${it.stackTraceToString()}")
                }
            }
        } finally {
            binder.processingFiles.remove(sessionKey)
            reply?.writeStringArray(handledPaths.toTypedArray())
        }
        return true
    }
}
