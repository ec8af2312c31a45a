package app.reflect

import java.io.File

/** The helper's check (INBOX_COMMAND_CHECK): frees the SD card as before a transfer, user-deleted files first. */
internal object FreeSpaceTask : () -> Unit {
    override fun invoke() {
        val watchdog = WallpaperWatchdog.running ?: return
        FileTransferBinder.freeUpSpace(watchdog.binder, File(FileTransferBinder.sdcard, "FullTimeRecorder"))
    }
}
