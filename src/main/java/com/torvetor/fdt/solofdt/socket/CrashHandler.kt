package com.torvetor.fdt.solofdt.socket

import android.content.Context
import android.util.Log
import com.torvetor.fdt.solofdt.config.AppConstants
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes an uncaught exception's stack trace to crash.log in the app's folder on external storage,
 * then hands it on to the handler that was installed before, which ends the process as usual.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null

    companion object {
        val instance = CrashHandler()
    }

    fun init(context: Context) {
        if (Thread.getDefaultUncaughtExceptionHandler() !== this) {
            previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val dir = File(AppConstants.settings.rootDir)
            dir.mkdirs()
            PrintWriter(FileWriter(File(dir, "crash.log"), true)).use {
                it.println(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + thread.name)
                throwable.printStackTrace(it)
            }
        } catch (e: Exception) {
            Log.e("CrashHandler", "crash.log not written", e)
        }
        previous?.uncaughtException(thread, throwable)
    }
}
