/*
 * Draws a white back-arrow icon button. Its tap only forwards to the caller's onNavigateBack
 * lambda, so the composable holds no state and does no navigation itself.
 */
package org.evritia.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun NearbyDevicesBackIconContent(
    onNavigateBack: () -> Unit,
) {
    IconButton(
        onClick = onNavigateBack,
    ) {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back to Chats",
            tint = Color.White
        )
    }
}
