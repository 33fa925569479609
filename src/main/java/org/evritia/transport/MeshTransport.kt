package org.evritia.transport

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.evritia.data.model.MeshPayload
import org.evritia.data.model.MeshPeer

/**
 * One nearby-connection mechanism. Peers and pending requests are StateFlows, so a new collector
 * reads the current list at once. Payloads arrive through a SharedFlow.
 */
interface MeshTransport {
    val transportName: String
    val peersFlow: StateFlow<List<MeshPeer>>
    /**
     * Peers awaiting acceptConnection or rejectConnection, which take the peer's endpointId.
     */
    val incomingRequestsFlow: StateFlow<List<MeshPeer>>
    val payloadFlow: SharedFlow<MeshPayload>

    fun isAvailable(): Boolean

    fun startDiscovery()
    fun stopDiscovery()

    fun startAdvertising(localNickname: String, localDeviceId: String)
    fun stopAdvertising()

    /** True from a start of advertising or discovery until the session is stopped. */
    fun isRunning(): Boolean
    /** Stops advertising and discovery; connected peers stay connected. */
    fun stopSession()
    /** On: advertise under the name last advertised, and discover. Off: stop both. */
    fun setVisibility(visible: Boolean)

    fun requestConnection(peer: MeshPeer)
    fun acceptConnection(endpointId: String)
    fun rejectConnection(endpointId: String)
    fun disconnect(endpointId: String)

    /**
     * Sends a serialized payload to a connected peer.
     * Returns `true` if the payload was accepted by the transport, `false` otherwise.
     */
    fun sendPayload(endpointId: String, payload: MeshPayload): Boolean

    /**
     * Broadcasts a payload to all currently connected peers on this transport.
     * @return the number of peer connections the payload was accepted by.
     */
    fun broadcastToConnectedPeers(payload: MeshPayload): Int

    fun stopAll()
}
