/*
 * Turns a URL-safe Base64 packet into bytes, or returns null when decoding throws.
 */
package com.example.driftword

import android.util.Base64

suspend fun decodePacketBytes(packet: String): ByteArray? = try {
    Base64.decode(packet, Base64.URL_SAFE)
} catch (_: Exception) {
    null
}
