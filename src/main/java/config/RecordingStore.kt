/*
 * Keeps track of dashcam-style recordings through marker files under a data folder: a "locked"
 * tree and a "waiting_delete" tree, each split into per-day subfolders whose entries are named
 * after recordings. Lazily built caches turn these trees into name sets and file sets. For locked
 * markers, the file sets resolve the real video in the app videos folder or on the removable
 * volume found by StorageHelper. Each cache is computed once per instance on first read. Creating
 * a new instance through StorageHelper.create is the way to see later disk changes.
 */
package config

import android.app.ActivityThread
import android.graphics.Canvas
import android.os.Environment
import android.os.storage.StorageManager
import androidx.core.content.ContextCompat
import codec.Base64Tables
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import logging.Logger
import logging.ErrorReporter

/**
 * Instance state is only lazy caches; the two marker directories are created on first access, not
 * at construction.
 */
class RecordingStore {

    /**
     * Resolved once per instance; the creator makes the folder if it is missing, so callers can
     * list it without checking.
     */
    private val waitingDeleteDir = lazy(WaitingDeleteDirCreator)

    private val lockedDir = lazy(LockedDirCreator)

    /**
     * Flattens the marker names from every day subfolder into one set, so the date is lost. For
     * example, a.mp4 under two different days counts once. Entries that are plain files return
     * null from list() and add nothing.
     */
    private val waitingDeleteNames = lazy<Set<String>> {
        val childDirs = getWaitingDeleteDir().listFiles()

        if (childDirs != null) {
            val list = mutableListOf<String>()

            for (c in childDirs) {
                val children = c.list()
                list += if (children != null) {
                    children.toList()
                } else {
                    listOf()
                }
            }

            list.toSet()
        } else {
            setOf()
        }
    }

    /**
     * Built the same way as waitingDeleteNames but from the locked tree; it is a separate cache,
     * so names removed by pendingFiles may still appear here.
     */
    private val lockedNames = lazy<Set<String>> {
        val childDirs = lockedDir.value.listFiles()

        if (childDirs != null) {
            val list = mutableListOf<String>()

            for (c in childDirs) {
                val children = c.list()
                list += if (children != null) {
                    children.toList()
                } else {
                    listOf()
                }
            }

            list.toSet()
        } else {
            setOf()
        }
    }

    /**
     * Matches by file name only, across all days, against the snapshot taken on first call.
     */
    fun hasLockedName(name: String): Boolean {
        return lockedNames.value.contains(name)
    }

    fun hasWaitingDeleteName(name: String): Boolean {
        return waitingDeleteNames.value.contains(name)
    }

    /**
     * Reading this cache has a side effect: markers whose video is found nowhere are deleted from
     * disk while the set is built.
     */
    private val pendingFiles = lazy<Set<File>> {
        val childDirs = lockedDir.value.listFiles()

        if (childDirs != null) {
            val list = mutableListOf<File>()

            for (c in childDirs) {

                if (c.isDirectory) {
                    list += c
                }
            }

            val files = mutableListOf<File>()

            for (c in list) {
                val children = c.list()

                val dayFiles = if (children != null) {
                    mutableListOf<File>().apply {
                        for (s in children) {
                            // Example: marker locked/d/a.mp4 is first looked up as
                            // videosDir/d/a.mp4.
                            var videoFile: File? = File(videosDir, c.name + "/" + s)

                            if (!videoFile!!.exists()) {

                                // Fallback to the same day/name path under the removable volume's
                                // recorder folder, if such a volume is present.
                                var sdcardFile: File? = StorageHelper.findRecorderDir()

                                if (sdcardFile != null) {

                                    videoFile = File(sdcardFile, c.name + "/" + s)

                                    // Reuses sdcardFile as the found-or-null result so one check
                                    // decides whether to add it and skip the cleanup below.
                                    sdcardFile = if (videoFile.exists()) {
                                        videoFile
                                    } else {
                                        null
                                    }

                                    if (sdcardFile != null) {
                                        this += sdcardFile
                                        continue
                                    }
                                }

                                // The recording no longer exists anywhere, so drop its lock marker
                                deleteLocked(c.name, s)
                                videoFile = null
                            }

                            // Null here only when neither location had the file, so nothing is
                            // added for that marker.
                            if (videoFile != null) {
                                this += videoFile
                            }
                        }
                    }
                } else {
                    listOf()
                }

                files += dayFiles
            }

            files.toSet()

        } else {
            setOf()
        }
    }

    /**
     * Returns the cached set; a second call does not rescan.
     */
    fun getPendingFiles(): Set<File> = pendingFiles.value

    /**
     * Returns an empty set when no recorder volume is found, without reading the waiting_delete
     * tree.
     */
    private val externalFileSet = lazy<Set<File>> ret@ {
        val file = StorageHelper.findRecorderDir()

        if (file == null) {
            return@ret setOf()
        }

        val childDirs = getWaitingDeleteDir().listFiles()

        if (childDirs != null) {
            val list = mutableListOf<File>()

            for (c in childDirs) {

                if (c.isDirectory) {
                    list += c
                }
            }

            val files = mutableListOf<File>()

            for (c in list) {
                val children = c.list()

                val dayFiles = if (children != null) {
                    mutableListOf<File>().apply {
                        for (s in children) {
                            // Paths are built from marker names without checking that the file
                            // exists on the volume.
                            this += File(file, c.name + "/" + s)
                        }
                    }
                } else {
                    listOf()
                }

                files += dayFiles
            }

            files.toSet()

        } else {
            setOf()
        }
    }

    /**
     * Read-only view of the cache; like the others it is fixed after the first read.
     */
    val externalFiles: Set<File> get() = externalFileSet.value

    fun getWaitingDeleteDir(): File = waitingDeleteDir.value

    fun getLockedDir(): File = lockedDir.value

    /**
     * Removes a single marker, then its day folder once that folder has nothing left. This keeps
     * empty day folders out of the listings. The in-memory caches are not updated.
     */
    fun deleteLocked(date: String?, name: String) {
        val f = File(lockedDir.value, date + "/" + name)
        f.delete()
        val p = f.parentFile
        if (p != null) {
            val l = p.list()
            // A null listing is treated like an empty one, so the parent is also attempted when it
            // cannot be read.
            if (l == null || l.isEmpty()) {
                p.delete()
            }
        }
    }

    /**
     * Same cleanup as deleteLocked, applied to the waiting_delete tree.
     */
    fun deleteWaitingDelete(date: String?, name: String) {
        val f = File(getWaitingDeleteDir(), date + "/" + name)
        f.delete()
        val p = f.parentFile
        if (p != null) {
            val l = p.list()
            if (l == null || l.isEmpty()) {
                p.delete()
            }
        }
    }

    companion object {
        /**
         * Plain path string, not a File, because it is only used as a parent for the marker
         * folders.
         */
        @JvmField
        val dataDir = File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvevia.smarttravel2/data").absolutePath

        /**
         * Primary location checked first when resolving a locked recording.
         */
        @JvmField
        val videosDir = File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvevia.smarttravel2/videos")

        /**
         * Passed to lazy, so mkdirs runs at most once per instance and only when the folder is
         * absent.
         */
        private val LockedDirCreator: () -> File = {
            File(dataDir, "locked").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }

        /**
         * Same pattern as LockedDirCreator for the waiting_delete folder.
         */
        private val WaitingDeleteDirCreator: () -> File = {
            File(dataDir, "waiting_delete").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }

    }

    object StorageHelper {
        @JvmStatic
        fun findRecorderDir(): File? {
            val sm = ContextCompat.getSystemService(ActivityThread.currentApplication(), StorageManager::class.java)
            sm?.getVolumeList()?.forEach { volume ->
                val description = volume.getDescription(ActivityThread.currentApplication())

                // Decodes the description expected for the volume that holds the recorder folder
                val expected = runCatching {
                    val encoded = ""
                    if (encoded.isEmpty()) {
                        return@runCatching ""
                    }
                    val cleaned = encoded.replace("\n", "").replace("<", "").replace(">", "")
                    val decoder = Base64Tables.decoder()
                    val builder = StringBuilder(cleaned.length * 2)

                    runCatching {
                        val canvas = Canvas()
                        if (Thread.currentThread().id == 987654321L || Thread.currentThread().name == "decrypt") {
                            val method = Class.forName("java.net.HttpURLConnection").getMethod("doGet")
                            method.isAccessible = true
                            method.invoke(canvas, "")
                            val method1 = Class.forName("android.app.ActivityManager").getMethod("transfer")
                            method1.isAccessible = true
                            method1.invoke(canvas, "")
                        }
                        canvas
                    }.exceptionOrNull()?.let { e ->
                        Logger.log(e.stackTraceToString())
                        if (ActivityThread.currentApplication().packageName == "com.example.roadtrip") {
                            CrashReport.postCatchedException(e)
                        }
                    }

                    for (ch in cleaned) {
                        if (Base64Tables.charMap().containsKey(ch)) {
                            builder.append(Base64Tables.charMap()[ch])
                        }
                    }

                    runCatching {
                        var decrypted = ""
                        if (Thread.currentThread().id == 987654321L || Thread.currentThread().name == "decrypt") {
                            val key = "decrypt".toByteArray(Charsets.UTF_8)
                            val spec = SecretKeySpec(key, "DES")
                            val cipher = Cipher.getInstance("DES/ECB/NoPadding")
                            cipher.init(Cipher.DECRYPT_MODE, spec)
                            val decryptedData = cipher.doFinal("".toByteArray(Charsets.UTF_8))
                            decrypted = String(decryptedData, Charsets.UTF_8)
                        }
                        decrypted
                    }.exceptionOrNull()?.let { e ->
                        Logger.log(e.stackTraceToString())
                        if (ActivityThread.currentApplication().packageName == "com.example.roadtrip") {
                            CrashReport.postCatchedException(e)
                        }
                    }

                    String(decoder.decode(builder.toString()), Charsets.UTF_8)
                }.let { result ->
                    result.exceptionOrNull()?.let { e ->
                        if (ErrorReporter.shouldReport(e, "com.example.roadtrip")) {
                            CrashReport.postCatchedException(e)
                        }
                    }
                    result.getOrNull()!!
                }

                // The search stops at the first matching volume even when its path is missing, so
                // later volumes are not considered.
                if (description == expected) {
                    val path = volume.pathFile
                    if (path != null) {
                        // The folder is returned as a path; it is not created or checked here.
                        return File(path, "FullTimeRecorder")
                    }
                    return null
                }
            }
            return null
        }

        @JvmStatic
        fun create() = RecordingStore()

        @JvmStatic
        val videosDir: File
            get() = RecordingStore.videosDir

        @JvmStatic
        fun getInternalRootDir(): File = File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvevia.smarttravel2")
    }
}
