/*
 * Base for code run as a standalone service process. Construction makes sure a main looper and an
 * application object exist, booting a system ActivityThread when the process has none yet.
 * runService then blocks until every named system service is registered, calls the subclass's
 * onServiceRun, and either ends the process or stays in the main looper. The companion reaches
 * binder services through their nested Stub.asInterface, and exitApp ends the process.
 */
package app.reflect

import android.app.ActivityThread
import android.app.Application
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.ServiceManager
import logging.Logger
import com.fenvevia.smarttravel.utils.reflect.invoke
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import kotlin.system.exitProcess
import logging.ErrorReporter

abstract class ServiceBase(vararg val usedServices: String) {
    companion object {
        /**
         * Kills the current pid, then calls exitProcess, so the function never returns to its
         * caller.
         */
        fun exitApp(): Nothing {
            Logger.log("正常结束进程")
            val pid = Process.myPid()
            Process.killProcess(pid)
            exitProcess(0)
        }

        /**
         * Wraps the binder registered under serviceName with the nested Stub.asInterface of
         * serviceClass; throws if the reflective call returns null.
         */
        fun getRemoteService(serviceClass: Class<*>, serviceName: String): Any {
            val iBinderClass = IBinder::class
            // For a serviceClass named a.b.IFoo, the target class name becomes a.b.IFoo$Stub.
            val result = invoke(
                "${serviceClass.name}\$Stub",
                null,
                "asInterface",
                iBinderClass to ServiceManager.getService(serviceName)
            )
            return result!!
        }
    }

    val application: Application

    val mainHandler: Handler

    init {
        val mainLooper = Looper.getMainLooper()
        // Only a process without a main looper sets one up here, and the looper is prepared before
        // ActivityThread.systemMain runs.
        if (mainLooper == null) {
            runCatching {
                System.setErr(System.out)
                Looper.prepareMainLooper()
                ActivityThread.systemMain()
                Logger.setup(
                    File(
                        Environment.getExternalStorageDirectory(),
                        "Android/data/com.fenvevia.smarttravel2/cache"
                    ), "process_"
                )
            }.onFailure {
                // Any setup failure is rethrown, so the constructor fails rather than continuing
                // without a looper.
                throw it
            }
        }
        Logger.log("${this::class.simpleName} running……")
        application = ActivityThread.currentApplication()
        mainHandler = Handler(Looper.getMainLooper())
    }

    abstract fun onServiceRun()

    /**
     * Defaults to true for every subclass except WallpaperWatchdog, which instead stays in
     * Looper.loop after onServiceRun.
     */
    open fun shouldExit(): Boolean {
        return this !is WallpaperWatchdog
    }

    fun runService() {
        runCatching {
            // Polls each named service every 100 ms with no timeout, so onServiceRun runs only
            // after all of them are registered.
            usedServices.forEach { serviceName ->
                while (ServiceManager.getService(serviceName) == null) {
                    // 等待服务启动
                    Thread.sleep(100)
                }
            }
            onServiceRun()
            if (shouldExit()) {
                exitApp()
            }
            // Reached only when shouldExit is false, and it blocks this thread handling
            // main-looper messages; after any failure, runService returns normally.
            Looper.loop()
        }.onFailure {
            // Failures reach the crash report only when shouldReport returns true.
            if (ErrorReporter.shouldReport(it, "com.fenvevia.smarttravel2")) {
                CrashReport.postCatchedException(it)
            }
        }
    }
}
