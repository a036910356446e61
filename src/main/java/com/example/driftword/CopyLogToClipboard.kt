/*
 * Puts the log text on the Compose clipboard as one plain-text clip labelled "DriftWord Log".
 */
package com.example.driftword

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

suspend fun copyLogToClipboard(clipboard: Clipboard, logText: String) {
    clipboard.setClipEntry(
        ClipEntry(
            ClipData.newPlainText("DriftWord Log", logText)
        )
    )
}
