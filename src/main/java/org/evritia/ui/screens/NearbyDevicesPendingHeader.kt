/*
 * Renders a bold blue section header inside a lazy list that shows how many incoming peer
 * connection requests are pending.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import org.evritia.data.model.MeshPeer
import org.evritia.ui.theme.meshBluePrimary

@Composable
internal fun LazyItemScope.NearbyDevicesPendingHeader(
    incomingRequests: State<List<MeshPeer>>,
) {
    // Reading incomingRequests.value here ties this item to the State, so the count redraws
    // whenever the list changes; an empty list shows (0).
    Text(
        "Pending Connection Requests (${incomingRequests.value.size})",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        color = meshBluePrimary
    )
}
