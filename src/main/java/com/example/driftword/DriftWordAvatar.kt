package com.example.driftword

/** One selectable avatar: its stored id and the label shown for it. */
data class DriftWordAvatar(val id: String, val label: String)
