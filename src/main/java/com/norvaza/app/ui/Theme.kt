/*
 * The app's colour tokens (dashboard Bp*, cloud hub Hub*) and spacing tokens, and the dark
 * Material theme the app runs in.
 */
package com.norvaza.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val BpBorder = Color(0xFF3F3F46)
val BpAccent = Color(0xFF0284C7)
val BpAmber = Color(0xFFF59E0B)
val BpEmerald = Color(0xFF10B981)
val BpMuted = Color(0xFF94A3B8)
val BpSurface = Color(0xFF27272A)
val BpBgDark = Color(0xFF12141C)

val HubEmerald = BpEmerald
val HubAmber = BpAmber
val HubAccent = BpAccent
val HubMuted = BpMuted
val HubBorder = BpBorder
val HubSurface = BpSurface
val HubBgDark = BpBgDark

object BlueprintTokens {
    val Space0_5 = 2.dp
    val Space2 = 8.dp
}

@Composable
fun BluePrintTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = BpAccent, background = BpBgDark, surface = BpSurface),
        content = content
    )
}
