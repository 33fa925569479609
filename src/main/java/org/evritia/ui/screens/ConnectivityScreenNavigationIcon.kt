/*
 * Draws a back-arrow icon button that runs the supplied callback when tapped. It is a composable
 * function object, so it can be passed anywhere a composable lambda is expected.
 */
package org.evritia.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ConnectivityScreenNavigationIcon(
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onNavigateBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back to Chat List",
            )
        }
    }
}
