/*
 * Keeps a plain-text log of test runs in the app's internal files directory and can copy it into
 * Downloads. On the first write, appendRun adds a header with the device model and creation time,
 * then adds one block per run, each opened by a marker line that countRuns counts. readLog and
 * clear share the header text built by emptyLogText, and exportToDownloads copies whatever readLog
 * returns.
 */
package com.example.driftword

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DriftWordTelemetryLog {

    private const val HEADER = "DRIFTWORD_TEST_LOG v1"
    private const val INTERNAL_FILE_NAME = "driftword_telemetry_log.txt"

    fun appendRun(context: Context, machineReport: String): Int {
        val body = machineReport.trim()
        // A blank report writes nothing and only returns the current count.
        if (body.isBlank()) {
            return countRuns(context)
        }

        val file = internalFile(context)
        // The header is written only when the file is missing or empty, and since clear leaves a
        // header in the file, none is added twice.
        if (!file.exists() || file.length() == 0L) {
            file.writeText(
                buildString {
                    appendLine(HEADER)
                    appendLine("device:${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("created:${timestamp()}")
                    appendLine()
                }
            )
        }

        file.appendText(
            buildString {
                appendLine("--- run ${timestamp()} ---")
                appendLine(body)
                appendLine()
            }
        )

        return countRuns(context)
    }

    fun readLog(context: Context): String {
        val file = internalFile(context)
        return if (file.exists()) file.readText() else emptyLogText()
    }

    fun clear(context: Context) {
        internalFile(context).writeText(emptyLogText())
    }

    fun countRuns(context: Context): Int {
        val file = internalFile(context)
        if (!file.exists()) return 0

        // Counts the marker lines that appendRun writes, so a log holding a header and two runs
        // gives 2.
        return file.readLines().count { it.startsWith("--- run ") }
    }

    fun exportToDownloads(context: Context): String {
        val content = readLog(context).ifBlank { emptyLogText() }
        val fileName = "DriftWord_test_log_${fileTimestamp()}.txt"

        // On Android 10 (Q) and later the file goes through MediaStore into the shared Downloads
        // collection, while older versions go straight to the fallback.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING set to 1 keeps the entry hidden from other apps while it is being
                // written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // If the insert or the stream fails, fallbackExport writes the log instead, and the
            // returned string is then a full path rather than just the file name.
            val uri = context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            ) ?: return fallbackExport(context, fileName, content)

            val stream = context.contentResolver.openOutputStream(uri)
                ?: return fallbackExport(context, fileName, content)

            stream.use { output ->
                output.write(content.toByteArray(Charsets.UTF_8))
            }
            // Publish the entry once the stream is closed
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
            fileName
        } else {
            fallbackExport(context, fileName, content)
        }
    }

    private fun fallbackExport(
        context: Context,
        fileName: String,
        content: String
    ): String {
        // Uses the app-specific external Downloads folder, or the internal files directory when
        // external storage is unavailable.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.filesDir
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, fileName)
        file.writeText(content)
        return file.absolutePath
    }

    private fun internalFile(context: Context): File =
        File(context.filesDir, INTERNAL_FILE_NAME)

    private fun emptyLogText(): String =
        buildString {
            appendLine(HEADER)
            appendLine("device:${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("created:${timestamp()}")
            appendLine()
        }

    /**
     * Locale.US keeps the digits and format the same whatever the device locale.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun fileTimestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}
