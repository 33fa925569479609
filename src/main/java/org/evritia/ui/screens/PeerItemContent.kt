package org.evritia.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import org.evritia.data.model.MeshPeer
import org.evritia.transport.MeshTransport

// One card per discovered peer; connect/disconnect go through the transport,
// starting a chat is handed to the caller.
internal fun LazyListScope.peerItems(
    peers: List<MeshPeer>,
    transport: MeshTransport?,
    onStartChat: (String, String) -> Unit,
) {
    // With a null transport, connect and disconnect taps do nothing; start chat still reaches the
    // caller, given device id then nickname.
    items(peers) { peer ->
        DiscoveredPeerCard(
            peer = peer,
            onRequestConnection = { transport?.requestConnection(peer) },
            onDisconnect = { transport?.disconnect(peer.endpointId) },
            onOpenChat = { onStartChat(peer.deviceId, peer.nickname) },
        )
    }
}
