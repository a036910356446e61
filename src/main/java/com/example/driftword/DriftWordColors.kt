package com.example.driftword

import androidx.compose.ui.graphics.Color

/**
 * Gold treated as light:
 *   shadow → deep → base → warm(highlight) → hot(specular core)
 */
object DriftWordColors {
    // background
    val Background = Color(0xFF061426)
    val TutankhamunBlue = Color(0xFF002B5B)

    // hex tile fill — cool stone base
    val HexFill = Color(0xFF253A52)
    val HexFillDark = Color(0xFF162436)
    /**
     * Color.copy(alpha = ...) replaces alpha rather than scaling it, so the 0x22 here has no
     * effect where the back button sets 0.04 to 0.12.
     */
    val HexSheen = Color(0x22FFFFFF)

    // hexFacet: subtle stone facets
    val HexFacetLight = Color(0xFF6F87A0)
    val HexFacetHot   = Color(0x44D8FFE8)
    val HexFacetShadow = Color(0x88000000)


    // selected / rejected states
    val HexSelectedFill = Color(0x669FF2C9) // translucent overlay
    /**
     * Selection colors share one mint RGB and one near-white RGB and differ only in alpha. Some
     * accepted values match selection values, but each name can change alone.
     */
    val HexSelectedGlow = Color(0xCC9FF2C9)
    val SelectionSweep = Color(0xAA9FF2C9)   // soft sweep
    val SelectionSweepHot = Color(0xFFD8FFE8) // hot spine

    // accepted selection
    val AcceptedFill     = Color(0xCC9FF2C9) // accepted fill
    val AcceptedGlow     = Color(0xEE9FF2C9) // bright glow
    val AcceptedSweep    = Color(0xAA9FF2C9) // soft sweep
    val AcceptedSweepHot = Color(0xFFD8FFE8) // hot spine

    // trail glow during accepted state
    val AcceptedTrailGlow = Color(0xCC9FF2C9) // trail aura
    val AcceptedTrailCore = Color(0xFFD8FFE8) // hot core

    /**
     * Same 0x66 alpha as HexSelectedFill, so the red overlay is as opaque as the mint one.
     */
    val RejectedFill = Color(0x66B83E3E)     // red overlay
    val RejectedGlow = Color(0xD9FF9C9C)  // light red glow
    val RejectedSweep = Color(0xA6FFB0B0)    // pink sweep
    // trail glow during rejected state
    val RejectedTrailGlow = Color(0xCCF07A7A) // red trail aura
    val RejectedTrailCore = Color(0xFFFFEFEF) // near-white core

    // --- 5-stop gold-as-light system ---
    // shadow → deep → base → warm(highlight) → hot(specular core)
    val GoldShadow = Color(0xFF5B3800)   // deep warm shadow
    val GoldDeep   = Color(0xFF8C5A00)   // deep warm base
    val GoldBase   = Color(0xFFB98522)   // mid gold
    val GoldWarm   = Color(0xFFD4A74F)   // warm highlight
    /**
     * The back button uses this only at alpha 0.30 and 0.60, for its travelling border light.
     */
    val GoldHot    = Color(0xFFF2D06B)   // specular core

    // trail glow (word trace)
    val TrailGlow = Color(0x999FF2C9)        // soft halo
    val TrailCore = Color(0xFFD8FFE8)        // hot root
    // traveling light in trail
    val TrailGlint    = Color(0xAA9FF2C9)   // glint (soft)
    val TrailGlintHot = Color(0xFFD8FFE8)   // hot spine

    // letter
    val Letter = Color(0xFFFFF7D8)
    /**
     * Letter, not this, colors the back arrow.
     */
    val LetterSelected = Color(0xFFFFFFFF)

    // text and states
    val TextPrimary = Color(0xFFF4F1E6)
    val TextMuted = Color(0xFF8EA2B8)
    val ActiveGreen = Color(0xFF3FBF7F)
    val TileLocked = Color(0xFFB83E3E)
    val HexNeighborHint = Color(0x669FB8D8)
}
