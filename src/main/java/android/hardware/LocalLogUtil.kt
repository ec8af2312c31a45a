/*
 * Provides leveled logging in which each call, if the current threshold allows it, goes both to
 * the Android log and to Logger.write with a text prefix. Every public method checks printLevel
 * first, then builds a tag from the caller's stack frame through getLogTag. The Throwable
 * overloads and the RuntimeException helpers append a stack trace to the Logger line after a
 * newline.
 */
package android.hardware

import android.util.Log
import logging.Logger

object  LocalLogUtil {
    /**
     * The levels rise with severity; a call is logged when printLevel is at or below its level.
     */
    const val VERBOSE = 1; const val DEBUG = 2; const val INFO = 3; const val WARN = 4; const val ERROR = 5; const val NONE = 6
    /**
     * NONE is 6, above ERROR's 5, so by default every check fails and nothing is logged until this
     * is lowered.
     */
    var printLevel = NONE
    // Index 5 skips the logging frames and points at the caller.
    private fun getLogTag(): String {
        return Thread.currentThread().stackTrace[5].let {
            "(${it.fileName}:${it.lineNumber}) ${it.methodName}"
        }
    }
    /**
     * getLogTag is evaluated separately for Log and for Logger, so it walks the stack twice per
     * logged call.
     */
    @JvmStatic fun logV(o: Any?) { if (printLevel <= VERBOSE) { Log.v(getLogTag(), o.toString()); Logger.write("Verbose: ${getLogTag()}: $o") } }
    @JvmStatic fun logD(o: Any?) { if (printLevel <= DEBUG) { Log.d(getLogTag(), o.toString()); Logger.write("Debug: ${getLogTag()}: $o") } }
    @JvmStatic fun logI(o: Any?) { if (printLevel <= INFO) { Log.i(getLogTag(), o.toString()); Logger.write("Info: ${getLogTag()}: $o") } }
    @JvmStatic fun logW(o: Any?) { if (printLevel <= WARN) { Log.w(getLogTag(), o.toString()); Logger.write("Warning: ${getLogTag()}: $o") } }
    @JvmStatic fun logW(o: Any?, t: Throwable) { if (printLevel <= WARN) { Log.w(getLogTag(), o.toString(), t); Logger.write("Warning: ${getLogTag()}: $o\n${t.stackTraceToString()}") } }
    @JvmStatic fun logE(o: Any?) { if (printLevel <= ERROR) { Log.e(getLogTag(), o.toString()); Logger.write("Error: ${getLogTag()}: $o") } }
    @JvmStatic fun logE(o: Any?, t: Throwable) { if (printLevel <= ERROR) { Log.e(getLogTag(), o.toString(), t); Logger.write("Error: ${getLogTag()}: $o\n${t.stackTraceToString()}") } }
    /**
     * A Throwable o is logged as logE would, with msg as its text. Otherwise a fresh
     * RuntimeException is built only to record a trace of this call.
     */
    @JvmStatic fun logERuntimeException(o: Any?, msg: Any = "") { if (printLevel <= ERROR) { if (o is Throwable) { Log.e(getLogTag(), msg.toString(), o); Logger.write("Error: ${getLogTag()}: $msg\n${o.stackTraceToString()}") } else { Log.e(getLogTag(), msg.toString(), RuntimeException(msg.toString())); Logger.write("Error: ${getLogTag()}: $o\n${RuntimeException(msg.toString()).stackTraceToString()}") } } }
    /**
     * Unlike logERuntimeException, o is not checked for being a Throwable here: Log.w gets msg
     * with a fresh RuntimeException, while the Logger line carries o.
     */
    @JvmStatic fun logWRuntimeException(o: Any?, msg: Any = "") { if (printLevel <= WARN) { Log.w(getLogTag(), msg.toString(), RuntimeException(msg.toString())); Logger.write("Warning: ${getLogTag()}: $o\n${RuntimeException(msg.toString()).stackTraceToString()}") } }
}
