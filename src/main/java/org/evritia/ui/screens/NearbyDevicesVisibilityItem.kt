/*
 * Shows a card in a lazy list with a switch that turns this device's mesh visibility on or off.
 * The switch both reads and writes visibilityState, which also picks the status text. Each toggle
 * records the choice through IdentityManager.setNearbyVisible, then starts or stops advertising
 * and discovery on MeshTransport together.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.evritia.security.IdentityManager
import org.evritia.transport.MeshTransport
import org.evritia.ui.theme.meshBluePrimary

@Composable
internal fun LazyItemScope.NearbyDevicesVisibilityItem(
    identityManager: IdentityManager,
    transport: MeshTransport,
    visibilityState: MutableState<Boolean>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the space left over after the switch, so a long
            // nickname wraps instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Mesh Visibility & Discovery",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The message follows visibilityState, not anything read back from the transport,
                // so it changes as soon as the switch flips.
                Text(
                    if (visibilityState.value) "Your phone is broadcasting '${identityManager.nickname}' to nearby peers" else "Discovery paused. Your device is invisible to nearby peers",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The state is set first so the switch and text redraw at once. Advertising takes the
            // nickname and deviceId at the moment of the call, so a later nickname change is only
            // sent after the switch is turned back on.
            Switch(
                checked = visibilityState.value,
                onCheckedChange = {
                    visibilityState.value = it
                    identityManager.setNearbyVisible(it)
                    if (it) {
                        transport.startAdvertising(
                            identityManager.nickname,
                            identityManager.deviceId
                        )
                        // Discovery goes on together with advertising, so a visible device also
                        // scans. Switching off stops both, which matches the "invisible" message.
                        transport.startDiscovery()
                    } else {
                        transport.stopAdvertising()
                        transport.stopDiscovery()
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = meshBluePrimary
                )
            )
        }
    }
}
