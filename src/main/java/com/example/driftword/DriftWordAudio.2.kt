package com.example.driftword

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

private const val DRUM_MAX_VOLUME = 0.9f
private const val NOTE_MAX_VOLUME = 0.75f
private const val TOMTOM_MAX_VOLUME = 0.85f
internal val SNARE_RAW_RESOURCE_NAMES = listOf("snare", "snare_hit")
internal val BASSDRUM_RAW_RESOURCE_NAMES = listOf("bassdrum", "kick")
internal val TOMTOM_RAW_RESOURCE_NAMES = listOf("tomtom", "tom")

@Composable
fun rememberDriftWordAudio(context: Context): DriftWordAudio {
    val appContext = context.applicationContext
    // Keyed on the application context, so the instance is rebuilt only if that context changes.
    val audio = remember(appContext) { DriftWordAudio(context.applicationContext) }

    // Keyed on the instance, so an instance that is replaced or leaves composition is released.
    DisposableEffect(audio) {
        onDispose { audio.release() }
    }

    return audio
}
