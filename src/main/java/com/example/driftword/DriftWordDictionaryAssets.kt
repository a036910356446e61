/*
 * Keeps the application context so the bundled dictionary.tsv asset can be opened as a UTF-8
 * reader. attach must run first, or openDictionaryReader throws IllegalStateException.
 */
package com.example.driftword

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader

object DriftWordDictionaryAssets {
    private var appContext: Context? = null

    fun attach(context: Context) {
        // Storing the application context rather than the given one keeps this singleton from
        // holding an Activity.
        appContext = context.applicationContext
    }

    internal fun openDictionaryReader(): BufferedReader {
        val context = appContext
            ?: error(
                "DriftWord dictionary assets are not attached. " +
                    "Call DriftWordDictionaryAssets.attach(applicationContext) before creating Dictionary()."
            )

        return BufferedReader(InputStreamReader(context.assets.open("dictionary.tsv"), Charsets.UTF_8))
    }
}
