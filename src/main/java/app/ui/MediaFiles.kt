/*
 * File helpers for recorded videos: freeing internal space by deleting files in name order while
 * skipping locked names, collecting mp4 files under a tree, testing free space against a limit,
 * and sharing a video through a send intent. freeSpaceByDeleting rechecks isStorageLow after every
 * deletion and stops as soon as enough space is free.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.net.Uri
import android.os.StatFs
import android.provider.MediaStore
import androidx.core.content.FileProvider
import logging.Logger
import com.fenvevia.smarttravel2.R
import com.tencent.bugly.crashreport.CrashReport
import config.AppSettings
import config.RecordingStore
import java.io.File
import logging.ErrorReporter

/**
 * The receiver is the directory to clear. Returns true if space is already sufficient or becomes
 * so. Returns false if the directory cannot be listed, or if every unlocked entry was deleted
 * without reaching the limit.
 */
fun File.freeSpaceByDeleting(): Boolean {
    if (!isStorageLow(AppSettings.internalMinRemainingFreeSpace)) {
        return true
    }
    Logger.log("内部空间不足，尝试删除历史文件")
    val recordingStore = RecordingStore()
    val files = listFiles() ?: return false
    // Sorted ascending by name, so a.mp4 is deleted before b.mp4.
    val fs = files.sortedWith { p0, p1 -> p0.name.compareTo(p1.name) }
    for (file in fs) {
        // Top-level files are deleted one at a time, while directories are emptied child by child
        // below.
        if (file.isFile) {
            if (recordingStore.hasLockedName(file.name)) {
                Logger.log("文件${file} 已锁定，忽略删除操作")
            } else {
                file.delete()
            }
            // Checked even after skipping a locked file, so the loop ends as soon as the space
            // suffices.
            if (!isStorageLow(AppSettings.internalMinRemainingFreeSpace)) {
                return true
            }
        } else {
            val subFiles = file.listFiles()
            if (subFiles != null) {
                for (subFile in subFiles.sortedWith { p0, p1 ->
                    p0.name.compareTo(
                        p1.name
                    )
                }) {
                    if (recordingStore.hasLockedName(subFile.name)) {
                        Logger.log("子文件${subFile} 已锁定，忽略删除操作")
                    } else {
                        subFile.deleteRecursively()
                    }
                    if (!isStorageLow(AppSettings.internalMinRemainingFreeSpace)) {
                        file.lastModified()
                        val fileList = file.list()
                        // A subdirectory left empty is removed before returning.
                        if (fileList == null || fileList.isEmpty()) {
                            file.deleteRecursively()
                        }
                        return true
                    }
                }
            }
            file.lastModified()
            val fileList = file.list()
            // After its children are processed, the subdirectory is removed only if nothing, such
            // as a locked child, remains in it.
            if (fileList == null || fileList.isEmpty()) {
                file.deleteRecursively()
            }
        }
    }
    return false
}

fun File.listVideoFiles(): ArrayList<File> {
    val videoFiles = ArrayList<File>()
    if (isFile) {
        // Matches any name ending in mp4, with or without a dot; a directory that cannot be listed
        // contributes nothing.
        if (name.endsWith("mp4")) {
            videoFiles.add(this)
        }
        return videoFiles
    }

    listFiles()?.forEach { file ->
        videoFiles.addAll(file.listVideoFiles())
    }
    return videoFiles
}

fun File.isStorageLow(limit: Long): Boolean {
    val statFs = StatFs(absolutePath)
    // Storage is low when available bytes are at or below limit. For example, 1000 free blocks of
    // 4096 bytes give 4,096,000 bytes, which counts as low for a limit of 4,096,000.
    return statFs.availableBlocksLong * statFs.blockSizeLong <= limit
}

fun shareVideoFile(context: Context, file: File) {
    runCatching {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "video/mp4"
        // Prefers the media-store URI found by matching the file path. If the query returns null
        // or no row, it falls back to a FileProvider URI.
        val uri = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf("_id"),
            "_data=? ",
            arrayOf(file.absolutePath),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex("_id")
                // Appends the row id as the last path segment, so id 42 ends in /42.
                Uri.withAppendedPath(
                    Uri.parse("content://media/external/video/media"),
                    cursor.getInt(columnIndex).toString() + ""
                )
            } else {
                null
            }
        } ?: FileProvider.getUriForFile(
            context, "com.fenvevia.smarttravel2.fileprovider", file
        )
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION or FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }.onFailure {
        if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
            CrashReport.postCatchedException(it)
        }
    }.getOrElse {
        context.showLongToastRes(R.string.failed_to_share_file)
    }
}
