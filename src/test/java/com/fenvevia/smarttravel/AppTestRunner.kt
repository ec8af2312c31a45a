package com.fenvevia.smarttravel

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner for this app: the camera library's JNI classes live in an `android.` package,
 * which Robolectric would instrument, turning their native methods into no-ops and skipping
 * `System.loadLibrary`; they are left as written so that the natives reach bmmcamera_jni.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentClass("android.hardware.JNIBMMCamera")
            .doNotInstrumentClass("android.hardware.JNILoader")
            .build()
}
