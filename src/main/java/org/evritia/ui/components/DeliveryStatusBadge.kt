/*
 * Renders a compact pill-shaped badge for a message's delivery status. The status picks an icon, a
 * theme color and a label. The Row then draws them, using the color at 12% alpha as the background
 * and at full strength for the icon and text.
 */
package org.evritia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evritia.data.model.DeliveryStatus
import org.evritia.ui.theme.MeshError
import org.evritia.ui.theme.MeshInfo
import org.evritia.ui.theme.MeshNeutral
import org.evritia.ui.theme.MeshSuccess
import org.evritia.ui.theme.MeshWarning

/**
 * Takes no state of its own, so the badge changes only when the caller passes a different status.
 */
@Composable
fun DeliveryStatusBadge(
    status: DeliveryStatus,
    modifier: Modifier = Modifier
) {
    // The when has no else branch, so Kotlin requires a case for every DeliveryStatus constant,
    // and adding a constant breaks compilation here until it gets a badge. EXPIRED and FAILED
    // differ only in their label, and QUEUED_LOCALLY and RELAYED share the warning color.
    val (icon, color, text) = when (status) {
        DeliveryStatus.DRAFT -> Triple(Icons.Filled.Edit, MeshNeutral, "Draft")
        DeliveryStatus.QUEUED_LOCALLY -> Triple(Icons.Filled.AccessTime, MeshWarning, "Queued Locally")
        DeliveryStatus.SENT_TO_NEARBY -> Triple(Icons.Filled.NearMe, MeshInfo, "Sent to Nearby")
        DeliveryStatus.RELAYED -> Triple(Icons.Filled.Sensors, MeshWarning, "Relayed via Mesh")
        DeliveryStatus.SYNCHRONIZED_ONLINE -> Triple(Icons.Filled.CloudDone, MeshInfo, "Synced Online")
        DeliveryStatus.DELIVERED -> Triple(Icons.Filled.Check, MeshSuccess, "Delivered")
        DeliveryStatus.READ -> Triple(Icons.Filled.DoneAll, MeshSuccess, "Read")
        DeliveryStatus.EXPIRED -> Triple(Icons.Filled.ErrorOutline, MeshError, "Expired")
        DeliveryStatus.FAILED -> Triple(Icons.Filled.ErrorOutline, MeshError, "Failed")
    }

    // Modifier order matters here: clip comes before background so the tint follows the 6dp
    // rounded corners, and padding comes after background so the tinted area includes the padding.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the icon's accessibility description, so the two never disagree.
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(12.dp),
            tint = color
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The explicit 10.sp and color override the matching values from labelSmall, while the
        // rest of that style still applies.
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
