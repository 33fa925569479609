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
    // caller, given peer id then display name.
    items(peers) { peer ->
        DiscoveredPeerCard(
            peer = peer,
            onConnect = { transport?.sendConnect(peer.peerId) },
            onDisconnect = { transport?.sendDisconnect(peer.peerId) },
            onStartChat = { onStartChat(peer.peerId, peer.displayName) },
        )
    }
}
