package com.fenvevia.smarttravel

import android.app.Application
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import com.bumptech.glide.Glide
import com.fenvevia.smarttravel.utils.NewVideoDecoder
import com.tencent.mmkv.MMKV
import config.RecordingStore

/**
 * Start-up wiring: the MMKV store under the data folder, and video thumbnails (with their
 * duration labels) decoded through NewVideoDecoder.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(RecordingStore.dataDir)
        val glide = Glide.get(this)
        glide.registry.prepend(
            ParcelFileDescriptor::class.java, Bitmap::class.java, NewVideoDecoder(glide.bitmapPool)
        )
    }
}
