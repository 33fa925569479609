/*
 * Wraps the Nearby Connections client as a mesh transport: advertising and discovery feed found
 * endpoints into a peer list, and connection lifecycle callbacks move each peer through request,
 * connecting, connected, rejected, failed or disconnected states. Peer changes made by this class
 * go through either onEndpointFound or updatePeerState, and both replace an endpoint's entry
 * rather than adding a second one. Requests from other devices wait in a separate list until
 * acceptConnection or rejectConnection answers them. Requests this device made are remembered in a
 * pending set and accepted automatically when Nearby reports them. Received byte payloads are
 * decoded and re-emitted on a shared flow. Call startAdvertising before requestConnection or
 * setVisibility, because it stores the nickname and device id that both of those use.
 */
package org.evritia.transport

import android.content.Context
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.evritia.data.model.MeshPayload
import org.evritia.data.model.MeshPeer
import org.evritia.data.model.PeerConnectionState

/**
 * Nearby Connections implementation of MeshTransport, using the P2P_CLUSTER strategy.
 *
 * Message exchange flow:
 * 1. A discovered peer is selected to connect.
 * 2. Remote device receives connection request; user can accept or reject.
 * 3. Upon connection, payload exchange begins.
 */
class NearbyConnectionsTransport(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : MeshTransport {

    override val transportName = "Google Nearby Connections (P2P Cluster)"

    /**
     * Reports the transport as available without checking the device or its radios.
     */
    override fun isAvailable(): Boolean = true

    companion object {
        private const val TAG = "MeshNearbyTransport"
        /**
         * Advertising and discovery both pass this id, and Nearby only matches endpoints that use
         * the same service id.
         */
        const val SERVICE_ID = "org.evritia.mesh"
        /**
         * The same strategy is built into both the advertising and the discovery options, since
         * Nearby only connects endpoints that use matching strategies.
         */
        val STRATEGY = Strategy.P2P_CLUSTER
    }

    /**
     * Fetched on first use, so constructing the transport makes no Nearby call.
     */
    private val connectionsClient: ConnectionsClient by lazy {
        Nearby.getConnectionsClient(context)
    }

    // --- State Flows ---

    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    override val peersFlow: StateFlow<List<MeshPeer>> = _peers.asStateFlow()

    /**
     * Holds peers that asked to connect from the remote side, one per endpoint, until the user
     * answers or onConnectionResult resolves them.
     */
    private val _incomingRequests = MutableStateFlow<List<MeshPeer>>(emptyList())
    override val incomingRequestsFlow: StateFlow<List<MeshPeer>> = _incomingRequests.asStateFlow()

    /**
     * With replay 0, a collector that subscribes late never sees earlier payloads. Up to 64
     * emissions can wait in the buffer for slow collectors before emit suspends.
     */
    private val _payloadFlow = MutableSharedFlow<MeshPayload>(replay = 0, extraBufferCapacity = 64)
    override val payloadFlow: SharedFlow<MeshPayload> = _payloadFlow.asSharedFlow()

    /**
     * These defaults apply until startAdvertising stores real values; a request sent before that
     * carries the name "User|".
     */
    private var currentNickname: String = "User"
    private var currentDeviceId: String = ""

    /**
     * Set only in the success listeners, so true means Nearby has confirmed the start; a failed
     * start leaves it false and allows a retry.
     */
    private var isAdvertising = false
    private var isDiscovering = false

    // Set when a start is asked for, before Nearby confirms it, so isRunning() read right after a
    // start already reports the session.
    private var sessionRequested = false

    // Track our outgoing connection requests so they are auto-accepted once initiated
    private val pendingOutgoingEndpoints = Collections.synchronizedSet(mutableSetOf<String>())

    // --- Callbacks ---

    private val payloadCallback = object : PayloadCallback() {
        // Only BYTES payloads are handled; file and stream payloads are ignored.
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (payload.type == Payload.Type.BYTES) {
                val bytes = payload.asBytes() ?: return
                // Bytes that fromByteArray turns into null are dropped without a log line.
                val meshPayload = MeshPayload.fromByteArray(bytes) ?: return
                Log.d(TAG, "Received payload ${meshPayload.messageId} from endpoint $endpointId")
                // emit is a suspend call and this callback is not, so it runs in a coroutine on
                // the injected scope.
                scope.launch {
                    _payloadFlow.emit(meshPayload)
                }
            }
        }

        // Transfer updates are only logged and never change a peer's state; IN_PROGRESS and other
        // statuses fall into the empty branch.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            when (update.status) {
                PayloadTransferUpdate.Status.SUCCESS -> {
                    Log.d(TAG, "Payload transfer to $endpointId succeeded")
                }
                PayloadTransferUpdate.Status.FAILURE -> {
                    Log.w(TAG, "Payload transfer to $endpointId failed")
                }
                else -> {}
            }
        }
    }

    /**
     * Registered both when advertising and when requesting, so it receives events for connections
     * started by either side.
     */
    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            Log.d(TAG, "Connection initiated by ${info.endpointName} ($endpointId), token: ${info.authenticationDigits}")

            // endpointName format: "NICKNAME|DEVICE_ID"
            val parts = info.endpointName.split("|")
            // For "Ana|abc123" this gives nickname Ana and device id abc123. For "|x" it gives
            // "Nearby Peer" and x. For "Bob" the device id falls back to the endpoint id.
            val nickname = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "Nearby Peer"
            val deviceId = parts.getOrNull(1) ?: endpointId

            val peer = MeshPeer(
                endpointId = endpointId,
                deviceId = deviceId,
                nickname = nickname,
                connectionState = PeerConnectionState.CONNECTION_REQUEST_RECEIVED,
                authenticationToken = info.authenticationDigits
            )

            // Connection we requested ourselves: accept it without asking the user
            if (pendingOutgoingEndpoints.remove(endpointId)) {
                Log.i(TAG, "Auto-accepting connection initiated by us to $endpointId")
                updatePeerState(endpointId, PeerConnectionState.CONNECTING, nickname, deviceId, info.authenticationDigits)
                try {
                    // Passing payloadCallback here is what routes this endpoint's incoming
                    // payloads to onPayloadReceived.
                    connectionsClient.acceptConnection(endpointId, payloadCallback)
                        .addOnFailureListener { e ->
                            Log.e(TAG, "Failed accepting outgoing connection to $endpointId: ${e.message}")
                            updatePeerState(endpointId, PeerConnectionState.FAILED)
                        }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception accepting outgoing connection: ${e.message}", e)
                    updatePeerState(endpointId, PeerConnectionState.FAILED)
                }
            } else {
                // Remote device initiated — queue for user approval
                _incomingRequests.update { current ->
                    current.filter { it.endpointId != endpointId } + peer
                }
                // The peer list mirrors the queued request and keeps its authentication digits, so
                // both lists show the same token.
                updatePeerState(endpointId, PeerConnectionState.CONNECTION_REQUEST_RECEIVED, nickname, deviceId, info.authenticationDigits)
            }
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            // Clearing the pending id here means a later connection started by the remote side is
            // not auto-accepted.
            pendingOutgoingEndpoints.remove(endpointId)
            // Remove from pending incoming requests
            _incomingRequests.update { current -> current.filter { it.endpointId != endpointId } }

            // STATUS_OK maps to CONNECTED and STATUS_CONNECTION_REJECTED maps to REJECTED. Every
            // other code, such as a timeout or an error, maps to FAILED.
            when (resolution.status.statusCode) {
                ConnectionsStatusCodes.STATUS_OK -> {
                    Log.i(TAG, "Connected to endpoint: $endpointId")
                    updatePeerState(endpointId, PeerConnectionState.CONNECTED)
                }
                ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                    Log.w(TAG, "Connection rejected by endpoint: $endpointId")
                    updatePeerState(endpointId, PeerConnectionState.REJECTED)
                }
                else -> {
                    Log.w(TAG, "Connection failed to endpoint: $endpointId, status: ${resolution.status.statusMessage}")
                    updatePeerState(endpointId, PeerConnectionState.FAILED)
                }
            }
        }

        override fun onDisconnected(endpointId: String) {
            pendingOutgoingEndpoints.remove(endpointId)
            Log.i(TAG, "Disconnected from endpoint: $endpointId")
            // The entry stays in the list as DISCONNECTED rather than being removed.
            updatePeerState(endpointId, PeerConnectionState.DISCONNECTED)
        }
    }

    private val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            Log.d(TAG, "Endpoint discovered: $endpointId (${info.endpointName})")
            val parts = info.endpointName.split("|")
            val nickname = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "Nearby Peer"
            val deviceId = parts.getOrNull(1) ?: endpointId

            // Keeps at most one entry per endpoint. A rediscovered endpoint gets a fresh entry in
            // DISCOVERED state without an authentication token, unless it is still connected.
            _peers.update { current ->
                if (current.any { it.endpointId == endpointId && it.isConnected }) return@update current
                // Filtering out the old entry and appending the new one moves a rediscovered
                // endpoint to the end of the list.
                current.filter { it.endpointId != endpointId } +
                    MeshPeer(
                        endpointId = endpointId,
                        deviceId = deviceId,
                        nickname = nickname,
                        connectionState = PeerConnectionState.DISCOVERED
                    )
            }
        }

        override fun onEndpointLost(endpointId: String) {
            Log.d(TAG, "Endpoint lost: $endpointId")
            _peers.update { current ->
                current.map {
                    // A connected peer keeps its state when discovery loses it. Any other peer is
                    // marked DISCONNECTED but stays in the list.
                    if (it.endpointId == endpointId && !it.isConnected) {
                        it.copy(connectionState = PeerConnectionState.DISCONNECTED)
                    } else it
                }
            }
        }
    }

    // --- Transport API ---

    override fun startAdvertising(localNickname: String, localDeviceId: String) {
        // Returns early only after Nearby has confirmed advertising, because isAdvertising turns
        // true in the success listener.
        if (isAdvertising) return
        sessionRequested = true
        currentNickname = localNickname
        currentDeviceId = localDeviceId

        // Encode nickname + deviceId in endpoint name for discovery
        val endpointName = "$localNickname|$localDeviceId"

        val advertisingOptions = AdvertisingOptions.Builder()
            .setStrategy(STRATEGY)
            .build()

        connectionsClient.startAdvertising(
            endpointName,
            SERVICE_ID,
            connectionLifecycleCallback,
            advertisingOptions
        )
            .addOnSuccessListener {
                // If this listener never runs, isAdvertising stays false, while sessionRequested
                // still makes isRunning report true.
                isAdvertising = true
                Log.i(TAG, "Nearby advertising started as '$endpointName'")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Nearby advertising failed: ${e.message}", e)
            }
    }

    override fun stopAdvertising() {
        // stopAdvertising on the client is called synchronously, and the flag is cleared without
        // waiting for any result.
        if (!isAdvertising) return
        connectionsClient.stopAdvertising()
        isAdvertising = false
        Log.i(TAG, "Nearby advertising stopped")
    }

    override fun startDiscovery() {
        if (isDiscovering) return
        sessionRequested = true
        val discoveryOptions = DiscoveryOptions.Builder()
            .setStrategy(STRATEGY)
            .build()
        connectionsClient.startDiscovery(
            SERVICE_ID,
            endpointDiscoveryCallback,
            discoveryOptions
        )
            .addOnSuccessListener {
                isDiscovering = true
                Log.i(TAG, "Nearby discovery started")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Nearby discovery failed: ${e.message}", e)
            }
    }

    override fun stopDiscovery() {
        if (!isDiscovering) return
        connectionsClient.stopDiscovery()
        isDiscovering = false
        Log.i(TAG, "Nearby discovery stopped")
    }

    /**
     * True from the first start request until stopSession or stopAll, even if Nearby has not
     * confirmed the start or has failed it.
     */
    override fun isRunning(): Boolean = sessionRequested || isAdvertising || isDiscovering

    override fun stopSession() {
        // Cleared first, so isRunning returns false once both stop calls have cleared their own
        // flags.
        sessionRequested = false
        stopAdvertising()
        stopDiscovery()
    }

    override fun setVisibility(visible: Boolean) {
        // Hiding stops both advertising and discovery; the `return` returns stopSession's Unit
        // result.
        if (!visible) return stopSession()
        // Until startAdvertising has given this device's id there is no name to advertise.
        if (currentDeviceId.isNotEmpty()) startAdvertising(currentNickname, currentDeviceId)
        // Discovery starts even when no device id is known yet, so this device can still find
        // peers.
        startDiscovery()
    }

    override fun requestConnection(peer: MeshPeer) {
        // Send our nickname + deviceId in the connection request so the remote side gets it
        val localEndpointName = "$currentNickname|$currentDeviceId"
        // The CONNECTING state is set before the call so observers see it at once. If the endpoint
        // was never discovered, updatePeerState creates a new entry for it.
        updatePeerState(peer.endpointId, PeerConnectionState.CONNECTING)
        // Added before the request is made, so onConnectionInitiated finds the id however soon it
        // fires.
        pendingOutgoingEndpoints.add(peer.endpointId)
        try {
            connectionsClient.requestConnection(
                localEndpointName,
                peer.endpointId,
                connectionLifecycleCallback
            )
                .addOnSuccessListener {
                    Log.i(TAG, "Connection requested to ${peer.endpointId}")
                    updatePeerState(peer.endpointId, PeerConnectionState.CONNECTION_REQUEST_SENT)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Request connection failed to ${peer.endpointId}: ${e.message}")
                    // Removing the id keeps a later incoming request from this endpoint out of the
                    // auto-accept path.
                    pendingOutgoingEndpoints.remove(peer.endpointId)
                    updatePeerState(peer.endpointId, PeerConnectionState.FAILED)
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during requestConnection: ${e.message}", e)
            pendingOutgoingEndpoints.remove(peer.endpointId)
            updatePeerState(peer.endpointId, PeerConnectionState.FAILED)
        }
    }

    /**
     * Only the queue entry is removed here. The peer keeps CONNECTION_REQUEST_RECEIVED until
     * onConnectionResult sets CONNECTED, REJECTED or FAILED.
     */
    override fun acceptConnection(endpointId: String) {
        _incomingRequests.update { current -> current.filter { it.endpointId != endpointId } }
        try {
            connectionsClient.acceptConnection(endpointId, payloadCallback)
                .addOnSuccessListener { Log.i(TAG, "Accepted connection for $endpointId") }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed accepting connection for $endpointId: ${e.message}")
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception accepting connection: ${e.message}", e)
        }
    }

    /**
     * The queue entry is removed at once, but REJECTED is set only after Nearby confirms;
     * onConnectionResult may then set REJECTED again.
     */
    override fun rejectConnection(endpointId: String) {
        _incomingRequests.update { current -> current.filter { it.endpointId != endpointId } }
        try {
            connectionsClient.rejectConnection(endpointId)
                .addOnSuccessListener {
                    Log.i(TAG, "Rejected connection for $endpointId")
                    updatePeerState(endpointId, PeerConnectionState.REJECTED)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed rejecting connection for $endpointId: ${e.message}")
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception rejecting connection: ${e.message}", e)
        }
    }

    /**
     * A thrown exception is only logged, and the local state still becomes DISCONNECTED in every
     * case.
     */
    override fun disconnect(endpointId: String) {
        try {
            connectionsClient.disconnectFromEndpoint(endpointId)
        } catch (e: Exception) {
            Log.e(TAG, "Exception disconnecting from endpoint $endpointId: ${e.message}", e)
        }
        updatePeerState(endpointId, PeerConnectionState.DISCONNECTED)
    }

    override fun sendPayload(endpointId: String, payload: MeshPayload): Boolean {
        // Each call serializes the payload again; broadcastToConnectedPeers builds one Payload for
        // all of its targets.
        val nearbyPayload = Payload.fromBytes(payload.toByteArray())
        connectionsClient.sendPayload(endpointId, nearbyPayload)
            .addOnSuccessListener {
                Log.d(TAG, "Payload ${payload.messageId} queued for endpoint $endpointId")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to send payload ${payload.messageId} to $endpointId: ${e.message}")
            }
        return true  // optimistic; actual outcome is only reported via the listeners
    }

    override fun broadcastToConnectedPeers(payload: MeshPayload): Int {
        // Takes a snapshot of the peers that are connected at this moment; peers connecting later
        // are not included.
        val connected = _peers.value.filter { it.isConnected }.map { it.endpointId }
        if (connected.isEmpty()) return 0

        val nearbyPayload = Payload.fromBytes(payload.toByteArray())
        // One call sends to the whole list. The returned count is the number of endpoints
        // targeted, not the number that received the payload.
        connectionsClient.sendPayload(connected, nearbyPayload)
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to broadcast payload ${payload.messageId}: ${e.message}")
            }
        return connected.size
    }

    /**
     * Unlike stopSession, this also drops every endpoint through stopAllEndpoints. It then empties
     * both lists directly instead of marking each peer DISCONNECTED.
     */
    override fun stopAll() {
        sessionRequested = false
        stopAdvertising()
        stopDiscovery()
        connectionsClient.stopAllEndpoints()
        _peers.value = emptyList()
        _incomingRequests.value = emptyList()
    }

    // --- Helpers ---

    private fun updatePeerState(
        endpointId: String,
        state: PeerConnectionState,
        nickname: String? = null,
        deviceId: String? = null,
        authToken: String? = null
    ) {
        // An existing entry gets the new state and a fresh lastSeenTimestamp, and it keeps any
        // field passed as null. For example, updatePeerState(id, FAILED) keeps the old nickname,
        // device id and token. A missing endpoint is appended with its device id set to the
        // endpoint id and its nickname set to "Nearby Peer".
        _peers.update { current ->
            val existing = current.find { it.endpointId == endpointId }
            if (existing != null) {
                current.map {
                    if (it.endpointId == endpointId) {
                        it.copy(
                            connectionState = state,
                            lastSeenTimestamp = System.currentTimeMillis(),
                            nickname = nickname ?: it.nickname,
                            deviceId = deviceId ?: it.deviceId,
                            authenticationToken = authToken ?: it.authenticationToken
                        )
                    } else it
                }
            } else {
                // Peer not in list yet (e.g. direct request connection without discovery)
                current + MeshPeer(
                    endpointId = endpointId,
                    deviceId = deviceId ?: endpointId,
                    nickname = nickname ?: "Nearby Peer",
                    connectionState = state,
                    authenticationToken = authToken
                )
            }
        }
    }
}
