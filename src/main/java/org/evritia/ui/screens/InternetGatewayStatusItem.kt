/*
 * Draws one lazy-list card whose value text, description, cloud icon and tint all switch together
 * on a single observed flag for internet availability.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.evritia.ui.theme.MeshNeutral
import org.evritia.ui.theme.MeshSuccess

internal class InternetGatewayStatusItem(
    private val isInternetAvailable: State<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading isInternetAvailable.value inside this composable subscribes it to that state.
        // When the flag turns false, the card recomposes with the offline wording, the CloudOff
        // icon and the neutral tint.
        MetricCard(
            title = "Internet Gateway Status",
            value = if (isInternetAvailable.value) "Online & Connected" else "Unavailable / Offline",
            description = if (isInternetAvailable.value)
                "Device can synchronize queued messages with the Django backend gateway."
            else
                "Operating in autonomous offline-first mesh mode.",
            icon = if (isInternetAvailable.value) Icons.Default.Cloud else Icons.Default.CloudOff,
            iconTint = if (isInternetAvailable.value) MeshSuccess else MeshNeutral,
        )
    }
}
