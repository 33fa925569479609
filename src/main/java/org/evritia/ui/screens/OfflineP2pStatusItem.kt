/*
 * Draws one lazy-list card for the peer-to-peer mesh, pairing the caller's count of active
 * connections with the number of discovered peers read from observed state.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.evritia.data.model.MeshPeer
import org.evritia.ui.theme.MeshSuccess
import org.evritia.ui.theme.MeshWarning

internal class OfflineP2pStatusItem(
    private val connectedPeersCount: Int,
    private val peers: State<List<MeshPeer>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The connection count is a plain Int fixed when this object is built, so only the
        // discovered total updates on its own. For example, 0 connected of 4 discovered shows the
        // warning tint, and 1 or more shows the success tint.
        MetricCard(
            title = "Offline P2P Mesh Network",
            value = "$connectedPeersCount Active Peer Connection(s)",
            description = "Direct wireless links established via Google Nearby Connections (P2P Cluster). Total discovered: ${peers.value.size}.",
            icon = Icons.Default.Sensors,
            iconTint = if (connectedPeersCount > 0) MeshSuccess else MeshWarning,
        )
    }
}
