/*
 * Shows the peers found nearby and any incoming connection requests, and lets the user answer
 * requests, connect, disconnect, open a chat, switch visibility, and start or stop the mesh
 * session. NearbyDevicesScreen collects the transport's peer and request flows as Compose state,
 * so each new emission recomposes the list, and it passes every user action straight to a
 * MeshTransport call. A request can be answered from its banner's buttons, or by tapping the
 * banner: that stores the peer in selectedRequestPeer, which shows ConnectionRequestDialog until
 * an answer clears it. The visibility choice is held in local state and is written to
 * IdentityManager and to the transport together. DiscoveredPeerCard draws one peer and picks its
 * action from the peer's connection state.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SensorsOff
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import org.evritia.data.model.MeshPeer
import org.evritia.data.model.PeerConnectionState
import org.evritia.security.IdentityManager
import org.evritia.transport.MeshTransport
import org.evritia.ui.components.ConnectionRequestDialog
import org.evritia.ui.theme.meshBluePrimary
import org.evritia.ui.theme.meshSuccess
import org.evritia.ui.theme.meshWarning

/**
 * Screen displaying discovered physical neighbors, current peer connection request statuses,
 * and allowing the user to authorize or reject mutual pairings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyDevicesScreen(
    transport: MeshTransport,
    identityManager: IdentityManager,
    onNavigateBack: () -> Unit,
    onNavigateToChat: (String, String) -> Unit
) {
    // collectAsState with no initial value seeds the first frame from the flows' current values,
    // and each later emission recomposes the screen with the new lists.
    val peers by transport.peersFlow.collectAsState()
    val incomingRequests by transport.incomingRequestsFlow.collectAsState()

    // remember has no key, so the saved visibility is read from identityManager only when the
    // screen first enters composition. After that, the toggles below are the only things that
    // change this value.
    var isVisibilityEnabled by remember { mutableStateOf(identityManager.isNearbyVisible()) }
    // A null value means no dialog is shown. A non-null value holds the peer object as it was when
    // its banner was tapped, so later flow updates to that peer do not reach the dialog.
    var selectedRequestPeer by remember { mutableStateOf<MeshPeer?>(null) }

    // The dialog is composed outside the Scaffold, only while a peer is selected. Both callbacks
    // clear the selection after calling the transport, so one answer closes the dialog.
    selectedRequestPeer?.let { peer ->
        ConnectionRequestDialog(
            peer = peer,
            onAccept = { eid ->
                transport.acceptConnection(eid)
                selectedRequestPeer = null
            },
            onReject = { eid ->
                transport.rejectConnection(eid)
                selectedRequestPeer = null
            }
        )
    }

    // The padding passed to the content lambda is applied to the LazyColumn, so the list starts
    // below the top bar and does not draw under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Nearby Network",
                        fontWeight = FontWeight.Bold,
                        color = Color.Unspecified
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { onNavigateBack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.Unspecified
                        )
                    }
                },
                actions = {
                    var sessionRunning by remember { mutableStateOf(transport.isRunning()) }
                    IconButton(
                        onClick = {
                            if (sessionRunning) {
                                // sessionRunning is remembered only inside the actions slot. It is
                                // seeded from transport.isRunning() and is not flipped locally:
                                // after either branch it is read back from the transport, so the
                                // icon follows the state the transport reports even if starting
                                // fails.
                                transport.stopSession()
                            } else {
                                // Advertising and discovery are both started, so this device can
                                // be found and can also find others. The advertised name is
                                // "nickname|deviceId", so peers learn this device's id.
                                transport.startAdvertising(identityManager.nickname, identityManager.deviceId)
                                transport.startDiscovery()
                            }
                            sessionRunning = transport.isRunning()
                        }
                    ) {
                        // Running shows SignalWifiOff with "Stop Powering", and stopped shows
                        // Refresh with "Reboot Scan". The icon shows what the next click will do,
                        // not the current state.
                        Icon(
                            imageVector = if (sessionRunning) Icons.Default.SignalWifiOff else Icons.Default.Refresh,
                            contentDescription = if (sessionRunning) "Stop Powering" else "Reboot Scan",
                            tint = Color.Unspecified
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 1. HEADER CARD: Local Identity Controls
            item {
                // The header is always the first item, whatever the contents of the peer and
                // request lists.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.8f)
                    )
                ) {
                    // Holds the nickname line and the visibility toggle, stacked top to bottom.
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            "Local Profile Identity",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            color = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Falls back to a default name while no nickname is set. Read again on
                        // every recomposition of this item.
                        val localNickname = identityManager.nickname.ifBlank { "MeshTalker User" }
                        // With a blank nickname this reads "You are 'MeshTalker User'".
                        Text(
                            "You are '$localNickname'",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.height(10.dp))

                        // SpaceBetween leaves room for a second control at the end of the row.
                        // Right now the row holds only the visibility toggle.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The whole label row is clickable, so tapping the text also toggles
                            // visibility. Its handler and the Checkbox's handler update the same
                            // three places in the same order: local state, the saved setting, then
                            // the transport. Keep the two in step when changing either one.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.clickable {
                                    // The new value is computed from the current state. For
                                    // example, false becomes true, and that single value is then
                                    // written to all three places.
                                    val nextVal = !isVisibilityEnabled
                                    isVisibilityEnabled = nextVal
                                    identityManager.setNearbyVisible(nextVal)
                                    transport.setVisibility(nextVal)
                                }
                            ) {
                                // checked reads the local state, so the box shows what was last
                                // set on this screen, not a value re-read from identityManager.
                                Checkbox(
                                    checked = isVisibilityEnabled,
                                    onCheckedChange = { checked ->
                                        isVisibilityEnabled = checked
                                        identityManager.setNearbyVisible(checked)
                                        transport.setVisibility(checked)
                                    },
                                    modifier = Modifier.size(24.dp),
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = meshSuccess,
                                        uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                        checkmarkColor = Color.Unspecified
                                    )
                                )
                                // This gap separates the checkbox from its label.
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    "Appear to other devices nearby",
                                    color = Color.Unspecified,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }

            // 2. INCOMING REQUESTS BANNER (Dynamic alert for incoming interactions)
            if (incomingRequests.isNotEmpty()) {
                // The request header and banners are only emitted while the list is non-empty. The
                // count follows the flow; for example, two pending requests show "Incoming
                // Connections (2)".
                item {
                    Text(
                        "Incoming Connections (${incomingRequests.size})",
                        fontWeight = FontWeight.Bold,
                        color = meshWarning
                    )
                }

                // Keys must be unique across the whole LazyColumn. The "request_" and "peer_"
                // prefixes let one endpointId appear in both lists at once. The inline Accept and
                // Reject buttons call the transport directly and leave selectedRequestPeer alone,
                // while a tap on the card opens the dialog for this peer.
                items(incomingRequests, key = { "request_" + it.endpointId }) { peer ->
                    IncomingRequestBanner(
                        peer = peer,
                        onReviewClick = { selectedRequestPeer = peer },
                        onAccept = { transport.acceptConnection(peer.endpointId) },
                        onReject = { transport.rejectConnection(peer.endpointId) }
                    )
                }
            }

            // 3. NEARBY NEIGHBORS TITLE HEADER
            item {
                // The count is the size of the whole peers list, whatever each peer's connection
                // state is.
                Text(
                    "Discovered Peers (${peers.size})",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.Unspecified
                )
            }

            // 4. PEER LISTS DISPLAY
            if (peers.isEmpty()) {
                // This placeholder appears whenever the list is empty, whether or not a session is
                // running.
                item {
                    Text(
                        "Scanning local adapter frequencies for active mesh neighbors...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }
            } else {
                // onNavigateToChat takes the device id first and the nickname second.
                items(peers, key = { "peer_" + it.endpointId }) { peer ->
                    DiscoveredPeerCard(
                        peer = peer,
                        onRequestConnection = { transport.requestConnection(peer) },
                        onDisconnect = { transport.disconnect(peer.endpointId) },
                        onOpenChat = { onNavigateToChat(peer.deviceId, peer.nickname) }
                    )
                }
            }
        }
    }
}

/**
 * Banner card alerting new requests waiting to be approved.
 */
@Composable
private fun IncomingRequestBanner(
    peer: MeshPeer,
    onReviewClick: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // Taps on the card body open the review dialog through onReviewClick. The Reject and Accept
    // buttons inside it call their own callbacks instead.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onReviewClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
        )
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The nickname is shown as given, inside quotes.
            Text(
                "Connection request from '${peer.nickname}'",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            // A null authenticationToken is shown as "N/A" instead of an empty value.
            Text(
                "Verification digits: ${peer.authenticationToken ?: "N/A"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Arrangement.End keeps both buttons at the right edge, with Reject placed before
            // Accept.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                OutlinedButton(
                    onClick = onReject,
                    modifier = Modifier.height(36.dp)
                ) {
                    Text("Reject", fontSize = 12.sp, color = Color.Unspecified)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Accept uses a filled button in meshBluePrimary, which sets it apart from the
                // outlined Reject button.
                Button(
                    onClick = onAccept,
                    modifier = Modifier.height(36.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = meshBluePrimary
                    )
                ) {
                    Text("Accept", fontSize = 12.sp, color = Color.Unspecified)
                }
            }
        }
    }
}

/**
 * Visual peer prompt tile representation.
 */
@Composable
internal fun DiscoveredPeerCard(
    peer: MeshPeer,
    onRequestConnection: () -> Unit,
    onDisconnect: () -> Unit,
    onOpenChat: () -> Unit
) {
    // Shows one peer as a row: a status circle, the name and state text, then a trailing action
    // chosen from the peer's state.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The clip comes before background so that the tint fills a circle and not a square.
            // Connected peers get a faint meshSuccess tint; all others get surfaceVariant.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(
                        if (peer.isConnected) meshSuccess.copy(alpha = 0.15f)
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no contentDescription because the status text next to it already
                // gives the state.
                Icon(
                    imageVector = if (peer.isConnected) Icons.Default.Sensors else Icons.Default.SensorsOff,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (peer.isConnected) meshSuccess else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width that is left over, which pushes the
            // trailing action to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    peer.nickname,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = when (peer.connectionState) {
                        // The when is used as an expression with no else branch, so every
                        // PeerConnectionState value needs a label here. The text colour comes from
                        // peer.isConnected, not from this state.
                        PeerConnectionState.CONNECTED -> "Connected (Direct P2P Link)"
                        PeerConnectionState.CONNECTING -> "Connecting..."
                        PeerConnectionState.CONNECTION_REQUEST_SENT -> "Waiting for approval..."
                        PeerConnectionState.CONNECTION_REQUEST_RECEIVED -> "Requested connection"
                        PeerConnectionState.DISCONNECTED -> "Disconnected"
                        PeerConnectionState.REJECTED -> "Request rejected"
                        PeerConnectionState.FAILED -> "Connection failed"
                        PeerConnectionState.DISCOVERED -> "Available nearby"
                    },
                    color = if (peer.isConnected) meshSuccess else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // isConnected is checked before connectionState, so a connected peer always gets the
            // Message and Disconnect buttons. Otherwise, CONNECTING and CONNECTION_REQUEST_SENT
            // show a spinner, and states such as DISCOVERED, FAILED or REJECTED show Connect,
            // which allows a new attempt.
            if (peer.isConnected) {
                IconButton(onClick = onOpenChat) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Default.Message,
                        contentDescription = "Message Peer",
                        tint = Color.Unspecified
                    )
                }

                // Disconnect passes only the peer's endpointId to the transport, through the
                // screen's lambda.
                IconButton(onClick = onDisconnect) {
                    Icon(
                        imageVector = Icons.Default.LinkOff,
                        contentDescription = "Disconnect",
                        tint = Color.Unspecified
                    )
                }
            } else if (
                peer.connectionState != PeerConnectionState.CONNECTING &&
                peer.connectionState != PeerConnectionState.CONNECTION_REQUEST_SENT
            ) {
                // The button calls onRequestConnection, which the screen wires to
                // transport.requestConnection with the whole peer object.
                Button(
                    onClick = onRequestConnection,
                    modifier = Modifier.height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = meshBluePrimary
                    )
                ) {
                    Text("Connect", fontSize = 12.sp, color = Color.Unspecified)
                }
            } else {
                // Pending connection: show a spinner instead of an action button
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
    }
}
