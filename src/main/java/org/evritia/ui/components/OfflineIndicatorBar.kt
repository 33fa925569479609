/*
 * Draws a full-width status strip with internet connectivity on the left and the nearby peer count
 * on the right. Two separate inputs drive it: online picks the background, icon, tint and label,
 * and peerCount picks the dot colour and the peer text. It holds no state, so the caller passes
 * new values to update it.
 */
package org.evritia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.evritia.ui.theme.meshNeutral
import org.evritia.ui.theme.meshSuccess
import org.evritia.ui.theme.meshWarning

/**
 * Only peerCount greater than zero counts as having peers, so zero and any negative value show the
 * same no-peers look.
 */
@Composable
fun OfflineIndicatorBar(
    online: Boolean,
    peerCount: Int,
    modifier: Modifier = Modifier
) {
    // SpaceBetween pushes the two inner groups to opposite edges. The online background is
    // primaryContainer at 40% alpha, a light tint, while offline uses the opaque surfaceVariant.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (!online) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
            )
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The null contentDescription means accessibility services skip the icon, and the
            // label beside it carries the meaning.
            Icon(
                imageVector = if (online) Icons.Filled.Cloud else Icons.Filled.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (online) meshSuccess else meshNeutral
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (online) "Internet Online" else "Offline Mesh Active",
                style = MaterialTheme.typography.labelSmall,
                color = if (online) meshSuccess else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // An 8dp box clipped to a circle makes the status dot, in meshSuccess when peers exist
            // and meshWarning otherwise.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (peerCount > 0) meshSuccess else meshWarning)
            )
            Spacer(Modifier.width(6.dp))
            // For example, peerCount 3 gives "3 Nearby Peer(s)", while 0 or -1 gives "No Peers
            // Connected".
            Text(
                text = if (peerCount > 0) "$peerCount Nearby Peer(s)" else "No Peers Connected",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
