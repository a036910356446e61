/*
 * Hosts the Compose app, starts a low-priority background warm-up of the word generator, and turns
 * VIEW intents into deep-link challenge state. handleIntent runs for the launch intent before
 * setContent and again for every onNewIntent, writing Compose state that DriftWordApp reads. The
 * app's onDeepLinkHandled callback clears that state again. Query links carrying c yield full
 * ChallengeData, while other link forms set only a code.
 */
package com.example.driftword

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {

    /**
     * These are snapshot state, so values written later by onNewIntent recompose DriftWordApp with
     * the new link.
     */
    private var deepLinkChallenge by mutableStateOf<String?>(null)
    private var deepLinkChallengeData by mutableStateOf<ChallengeData?>(null)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle initial deep link
        handleIntent(intent)

        // Draw edge to edge and hide the navigation bar until swiped in
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        DriftWordDictionaryAssets.attach(applicationContext)
        Thread {
            val dictionary = Dictionary.get()
            // Priority drops only after Dictionary.get() returns, so the dictionary load runs at
            // the creating thread's priority and only the warm-up runs at minimum.
            Thread.currentThread().priority = Thread.MIN_PRIORITY
            // Any exception from the warm-up is swallowed, so a failure just ends this thread
            // instead of reaching the uncaught-exception handler.
            runCatching {
                warmUpDriftWordGenerator(dictionary, iterations = 48)
            }
        }.apply {
            name = "DriftWordWarmUp"
            isDaemon = true
            start()
        }

        setContent {
            DriftWordApp(
                initialDeepLinkChallenge = deepLinkChallenge,
                initialChallengeData = deepLinkChallengeData,
                onDeepLinkHandled = {
                    deepLinkChallenge = null
                    deepLinkChallengeData = null
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is stored first so that getIntent() later returns this newest intent rather
        // than the launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Intents without ACTION_VIEW or without data change nothing, so any earlier link state
        // stays as it was.
        if (intent?.action == Intent.ACTION_VIEW) {
            intent.data?.let { uri ->
                // An opaque driftword:CODE has no query to read (asking it would throw).
                val query = if (uri.isOpaque) android.net.Uri.EMPTY else uri
                val challengeCode = query.getQueryParameter("c")
                val responsePacket = query.getQueryParameter("r")
                val challengerName = query.getQueryParameter("name")
                val targetScore = query.getQueryParameter("score")?.toIntOrNull()

                // A missing name becomes empty and a missing or non-numeric score becomes 0, so
                // ?c=AB12&score=x gives targetScore 0; responsePacket may stay null.
                if (challengeCode != null) {
                    deepLinkChallengeData = ChallengeData(
                        challengerName = challengerName ?: "",
                        targetScore = targetScore ?: 0,
                        challengeId = challengeCode,
                        responsePacket = responsePacket
                    )
                    deepLinkChallenge = challengeCode
                } else {
                    // Try the opaque driftword:CODE format
                    val schemeSpecificCode = uri.schemeSpecificPart
                    if (uri.scheme == "driftword" && schemeSpecificCode != null && !schemeSpecificCode.startsWith("//")) {
                        deepLinkChallenge = schemeSpecificCode
                    } else {
                        // Try driftword://share/CODE (first segment) or any other trailing path segment
                        val pathSegments = uri.pathSegments
                        if (uri.host == "share" && pathSegments.isNotEmpty()) {
                            deepLinkChallenge = pathSegments[0]
                        } else if (pathSegments.isNotEmpty()) {
                            deepLinkChallenge = pathSegments.last()
                        }
                    }
                }
            }
        }
    }
}
