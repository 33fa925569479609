package org.evritia.data.model

/**
 * Only CONNECTED makes MeshPeer.isConnected true; every other state reads as not connected.
 */
enum class PeerConnectionState {
    DISCOVERED,
    CONNECTING,
    CONNECTION_REQUEST_RECEIVED,
    CONNECTION_REQUEST_SENT,
    CONNECTED,
    DISCONNECTED,
    REJECTED,
    FAILED
}
