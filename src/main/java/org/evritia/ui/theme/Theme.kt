package org.evritia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The lower-case names some files use; all but the primary blue repeat the colours in Color.kt.
val meshBluePrimary = Color(0xFF1565C0)
val meshSuccess = MeshSuccess
val meshWarning = MeshWarning
val meshNeutral = MeshNeutral

@Composable
fun EvriTiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = meshBluePrimary,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFD6E4FF),
            onPrimaryContainer = Color(0xFF0D2F66),
            error = MeshError
        ),
        content = content
    )
}
