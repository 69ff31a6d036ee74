/*
 * Routes the SDK's log messages by level. A message below Fenteno.logLevel is dropped. The rest go
 * to Logcat under one tag, then to every registered PLYLogging sink, and also to an in-memory list
 * while Fenteno.recordLogs is on; logs returns a copy of that list. Internal traces skip Logcat
 * and the sinks and are only recorded.
 */
package io.fenteno.ext

import android.util.Log
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The comparison in log uses this declaration order, so with logLevel WARN the DEBUG and INFO
 * messages are dropped.
 */
enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/**
 * A log sink added with Fenteno.addLogger; it gets the SDK's logs that pass Fenteno.logLevel.
 */
interface PLYLogging {
    fun log(message: String, throwable: Throwable?, level: LogLevel)
}

object PLYLogger {

    private const val TAG = "Fenteno"

    /**
     * Copy-on-write iteration works on a snapshot, so sinks can be added or removed while a
     * message is being delivered.
     */
    val loggers: MutableCollection<PLYLogging> = CopyOnWriteArrayList()

    /**
     * Reads go through the logs getter, which holds the list's lock while copying because toList
     * iterates.
     */
    private val recorded = Collections.synchronizedList(mutableListOf<String>())

    /** What was logged while Fenteno.recordLogs was on, oldest first. */
    val logs: List<String>
        get() = synchronized(recorded) { recorded.toList() }

    fun d(message: String) = log(message, null, LogLevel.DEBUG)

    fun i(message: String) = log(message, null, LogLevel.INFO)

    fun w(message: String) = log(message, null, LogLevel.WARN)

    fun e(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.ERROR)

    /** The SDK's own timing traces: only recorded (recordLogs), never printed nor sent to the sinks. */
    fun internalLog(message: String) {
        if (Fenteno.recordLogs) recorded.add("[INTERNAL] $message")
    }

    /** Logs below Fenteno.logLevel are dropped; the others go to Logcat, the sinks and, while recordLogs, to logs. */
    fun log(message: String, throwable: Throwable?, level: LogLevel) {
        if (level < Fenteno.logLevel) return
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
        // Each recorded entry carries its level in brackets, such as "[WARN] message".
        if (Fenteno.recordLogs) recorded.add("[$level] $message")
        // Sinks are called one after another on the caller's thread, after Logcat.
        loggers.forEach { it.log(message, throwable, level) }
    }
}
