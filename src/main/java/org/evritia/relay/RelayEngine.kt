package org.evritia.relay

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.evritia.data.local.dao.RelayQueueDao
import org.evritia.data.local.entity.RelayQueueEntity
import org.evritia.data.model.MeshPayload
import org.evritia.data.model.PayloadType
import org.evritia.security.IdentityManager
import org.evritia.transport.MeshTransport

/**
 * EvriTia Relay Engine
 *
 * Implements multi-hop message propagation: payloads not addressed to this device
 * are queued and re-broadcast to connected peers until they expire or reach their hop limit.
 */
class RelayEngine(
    private val relayQueueDao: RelayQueueDao,
    private val identityManager: IdentityManager,
    private val transport: MeshTransport,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {

    companion object {
        private const val TAG = "MeshRelayEngine"
        const val DEFAULT_MAX_HOPS = 3
        const val MAX_PAYLOAD_SIZE_BYTES = 64 * 1024 // 64 KB limit
    }

    // Cache of seen message IDs to prevent relaying duplicate broadcasts in memory
    private val seenMessageIds = ConcurrentHashMap.newKeySet<String>()

    init {
        // Collect payloads received from the mesh transport layer
        scope.launch {
            // Payloads are handled one at a time; each waits for the previous one's enqueue and
            // queue pass.
            transport.payloadFlow.collect { payload ->
                handleIncomingPayload(payload)
            }
        }

        // Monitor peer connection status to react to topology changes
        scope.launch {
            transport.peersFlow.collect { peers ->
                val connected = peers.filter { it.isConnected }
                if (connected.isNotEmpty() && identityManager.isRelayEnabled()) {
                    processRelayQueue()
                }
            }
        }
    }

    /**
     * Processes a message payload received from the transport layer.
     *
     * @return true if the message was valid and queued for relay; false otherwise.
     */
    suspend fun handleIncomingPayload(payload: MeshPayload): Boolean {
        // 1. Is this payload addressed to me as a destination?
        if (payload.recipientDeviceId == identityManager.deviceId) {
            // Payloads for this device are not added to seenMessageIds and are never queued.
            return false // Not a relay responsibility
        }

        // 2. Privacy & Opt-In: Do not relay if the user explicitly turned it off
        if (!identityManager.isRelayEnabled()) {
            Log.d(TAG, "Relay ignored: user disabled relay participation")
            return false
        }

        // 3. Memory Cache check (O(1) hit check)
        if (seenMessageIds.contains(payload.messageId)) {
            Log.d(TAG, "Duplicate message ${payload.messageId} suppressed")
            return false
        }
        // The ID is marked seen before the size, expiry and hop checks, so a copy dropped by any
        // of them is also suppressed when it arrives again.
        seenMessageIds.add(payload.messageId)

        // 4. Check size limits
        val rawJson = payload.toByteArray()
        // The limit applies to the serialized bytes. Exactly 65536 bytes is accepted.
        if (rawJson.size > MAX_PAYLOAD_SIZE_BYTES) {
            Log.w(TAG, "Payload ${payload.messageId} exceeds size limit (${rawJson.size} bytes). Dropping.")
            return false
        }

        // 5. Check expiration
        val nowMillis = System.currentTimeMillis()
        // A payload whose expiresAt equals the current time counts as expired.
        if (payload.expiresAt <= nowMillis) {
            Log.w(TAG, "Payload ${payload.messageId} already expired. Dropping.")
            return false
        }

        // 6. Prevent endless loops by checking hop count
        val maxHops = minOf(payload.maxHops, DEFAULT_MAX_HOPS)
        // The limit is the smaller of the payload's own maxHops and DEFAULT_MAX_HOPS. For example,
        // maxHops 5 and hopCount 2 give a limit of 3, so the payload is queued at hop 3, and any
        // device receiving that copy drops it because 3 >= 3.
        if (payload.hopCount >= maxHops) {
            Log.d(TAG, "Payload ${payload.messageId} reached maximum hops (${payload.hopCount}/$maxHops). Dropping.")
            return false
        }

        // 7. Queue for relay/forwarding in the relay queue
        val queueEntity = RelayQueueEntity(
            messageId = payload.messageId,
            senderDeviceId = payload.senderDeviceId,
            recipientDeviceId = payload.recipientDeviceId,
            receivedAt = nowMillis,
            expiresAt = payload.expiresAt,
            forwardingStatus = "QUEUED",
            attemptCount = 0,
            rawPayloadJson = String(rawJson, Charsets.UTF_8),
            hopCount = payload.hopCount + 1, // Advance hop count
            maxHops = maxHops
        )

        val rowId = relayQueueDao.enqueue(queueEntity)
        Log.i(TAG, "Enqueued relay message ${payload.messageId} (rowId=$rowId). Hop: ${payload.hopCount + 1}/$maxHops")

        // Attempt immediate relay delivery
        processRelayQueue()

        // True means enqueued, whether or not the immediate broadcast reached anyone.
        return true
    }

    /**
     * Traverses the relay queue and broadcasts each stored item to all active peers.
     */
    suspend fun processRelayQueue() {
        if (!identityManager.isRelayEnabled()) return

        val nowMillis = System.currentTimeMillis()

        // Clean expired and forwarded entries from relay storage first
        relayQueueDao.purgeExpiredOrForwarded(nowMillis)

        val pendingItems = relayQueueDao.getActiveRelayQueue(nowMillis)
        if (pendingItems.isEmpty()) return

        for (item in pendingItems) {
            // 1. Parse raw payload
            val originalBytes = item.rawPayloadJson.toByteArray(Charsets.UTF_8)
            // An entry that fails to parse is skipped with its status untouched, so it stays in
            // the queue until purged.
            val originalPayload = MeshPayload.fromByteArray(originalBytes) ?: continue

            // 2. Clone payload with the hop count stored at enqueue time
            val relayedPayload = originalPayload.copy(
                type = PayloadType.RELAY,
                hopCount = item.hopCount,
                maxHops = item.maxHops
            )

            // 3. Broadcast to all connected mesh neighbors
            val nodesReached = transport.broadcastToConnectedPeers(relayedPayload)
            // When no peer is reached the entry stays QUEUED, so the next peersFlow update with a
            // connected peer retries it.
            if (nodesReached > 0) {
                Log.i(TAG, "Relayed message ${item.messageId} to $nodesReached connected peer(s)")
                // Mark as forwarded successfully
                relayQueueDao.updateStatus(item.messageId, "FORWARDED")
            } else {
                // Keep it queued
                relayQueueDao.updateStatus(item.messageId, "QUEUED")
            }
        }
    }

    /**
     * Purges expired queue items.
     */
    suspend fun cleanExpiredMessages(): Int {
        // This uses the same purge as processRelayQueue, so forwarded entries are included in the
        // count.
        val purged = relayQueueDao.purgeExpiredOrForwarded(System.currentTimeMillis())
        Log.d(TAG, "Cleaned $purged expired relay messages")
        return purged
    }
}
