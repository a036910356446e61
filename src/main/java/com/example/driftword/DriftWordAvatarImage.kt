/*
 * Draws an avatar as one centred emoji by treating the avatar id as a country code.
 */
package com.example.driftword

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
fun DriftWordAvatarImage(avatarId: String, modifier: Modifier = Modifier) {
    val country = CountryData.getCountryByCode(avatarId)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // A null lookup result falls back to the fixed flag emoji, drawn at the same size.
        Text(text = country?.emoji ?: "🏳️", fontSize = 24.sp)
    }
}
