/*
 * Describes a nearby device found during discovery, with its endpoint, identity, connection state
 * and last-seen time.
 */
package org.evritia.data.model

/**
 * Represents a physical mesh hop device discovered locally
 */
data class MeshPeer(
    val endpointId: String,
    val deviceId: String,
    val nickname: String,
    val connectionState: PeerConnectionState = PeerConnectionState.DISCOVERED,
    val authenticationToken: String? = null,
    val lastSeenTimestamp: Long = System.currentTimeMillis(),
    val rssi: Int = 0
) {
    /**
     * Worked out on each read, so copy() with a new state changes it.
     */
    val isConnected: Boolean get() = connectionState == PeerConnectionState.CONNECTED
}
