/*
 * Supplies a white refresh icon button for a row of actions that rescans for nearby peers through
 * the given MeshTransport.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.evritia.transport.MeshTransport

@Composable
internal fun RowScope.NearbyDevicesRefreshActionContent(
    transport: MeshTransport,
) {
    // The stop comes before the start, so a scan that is already running gets restarted rather
    // than ignored; in the reverse order the stop would leave discovery off.
    IconButton(
        onClick = {
            // Restart discovery to rescan for nearby peers
            transport.stopDiscovery()
            transport.startDiscovery()
        },
    ) {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Refresh Peer Scan",
            tint = Color.White
        )
    }
}
