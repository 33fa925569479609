/*
 * Stores chat messages and conversations in local DAOs and moves them over a mesh transport in
 * both directions. Constructing the repository starts a collector on the transport's payload
 * stream, so every incoming payload goes through handleIncomingPayload for as long as the scope
 * lives. Outgoing sends write the conversation and a QUEUED_LOCALLY message row first, then try a
 * direct send to the connected recipient, falling back to a broadcast to all connected peers, and
 * raise the stored status only on those paths. Receipts arriving later move the stored status on
 * to DELIVERED or READ, matched by message id.
 */
package org.evritia.data.repository

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.evritia.data.local.dao.ConversationDao
import org.evritia.data.local.dao.DeliveryReceiptDao
import org.evritia.data.local.dao.MessageDao
import org.evritia.data.local.entity.ConversationEntity
import org.evritia.data.local.entity.DeliveryReceiptEntity
import org.evritia.data.local.entity.MessageEntity
import org.evritia.data.model.ConversationType
import org.evritia.data.model.DeliveryStatus
import org.evritia.data.model.MeshPayload
import org.evritia.data.model.PayloadType
import org.evritia.relay.RelayEngine
import org.evritia.security.IdentityManager
import org.evritia.transport.MeshTransport

/**
 * The scope defaults to a fresh IO-dispatcher scope that runs the collector launched in init, so a
 * caller passing its own scope decides how long incoming payloads are handled; onMessageQueued is
 * optional and is invoked whenever a send finds no directly connected recipient.
 */
class MessageRepository(
    private val messageDao: MessageDao,
    private val conversationDao: ConversationDao,
    private val deliveryReceiptDao: DeliveryReceiptDao,
    private val identityManager: IdentityManager,
    private val transport: MeshTransport,
    private val onMessageQueued: (() -> Unit)? = null,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {
    companion object {
        private const val TAG = "MeshMessageRepo"
    }

    init {
        // Collection starts as soon as the object is built and handles payloads one at a time in
        // arrival order, so a slow DAO call delays every later payload.
        scope.launch {
            transport.payloadFlow.collect { payload ->
                handleIncomingPayload(payload)
            }
        }
    }

    fun observeMessages(conversationId: String): Flow<List<MessageEntity>> {
        return messageDao.observeMessagesForConversation(conversationId)
    }

    fun observePendingOutgoingCount(): Flow<Int> {
        // The cutoff is read once here, so every emission of the returned flow compares against
        // the moment of this call, not the current time.
        val now = System.currentTimeMillis()
        return messageDao.observePendingCount(now)
    }

    /**
     * Returns the entity as first built, so its deliveryStatus is always QUEUED_LOCALLY even when
     * the stored row was raised afterwards.
     */
    suspend fun sendMessage(
        conversationId: String,
        recipientDeviceId: String,
        recipientNickname: String,
        content: String,
        conversationType: ConversationType = ConversationType.DIRECT
    ): MessageEntity {
        val messageId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Retention is converted to milliseconds, e.g. 7 days gives 7 × 24 × 3600 × 1000 =
        // 604,800,000 ms added to now.
        val ttlMillis = identityManager.retentionDays * 24 * 3600 * 1000L
        val expiresAt = now + ttlMillis

        // Ensure conversation exists or create it
        val existingConv = conversationDao.getConversationById(conversationId)
        if (existingConv == null) {
            // A channel is titled by its own id, a direct chat by the recipient's nickname.
            val titleStr = if (conversationType == ConversationType.COMMUNITY_CHANNEL) conversationId else recipientNickname
            val newConv = ConversationEntity(
                conversationId = conversationId,
                conversationType = conversationType,
                title = titleStr,
                participantIds = recipientDeviceId,
                createdAt = now,
                lastMessageAt = now,
                lastMessagePreview = content,
                unreadCount = 0
            )
            // A conversation started by an outgoing message begins with zero unread and only the
            // recipient as participant.
            conversationDao.insertOrUpdate(newConv)
        } else {
            conversationDao.updateLastMessage(conversationId, now, content)
        }

        // Store outbound message locally
        val msgEntity = MessageEntity(
            messageId = messageId,
            conversationId = conversationId,
            senderDeviceId = identityManager.deviceId,
            senderNickname = identityManager.nickname,
            recipientId = recipientDeviceId,
            createdAt = now,
            expiresAt = expiresAt,
            content = content,
            deliveryStatus = DeliveryStatus.QUEUED_LOCALLY,
            hopCount = 0,
            maximumHops = RelayEngine.DEFAULT_MAX_HOPS,
            isOutgoing = true,
            retryCount = 0
        )
        // Inserting before any transport call means the row exists even if nothing is sent;
        // retryMessage rebuilds its payload from this row.
        messageDao.insertMessage(msgEntity)

        // Format MeshPayload
        val payloadType = if (conversationType == ConversationType.COMMUNITY_CHANNEL) PayloadType.CHANNEL_BROADCAST else PayloadType.CHAT
        // The payload reuses the stored message id and expiry, so receivers can suppress
        // duplicates and their receipts find this row.
        val payload = MeshPayload(
            type = payloadType,
            messageId = messageId,
            conversationId = conversationId,
            senderDeviceId = identityManager.deviceId,
            senderNickname = identityManager.nickname,
            recipientDeviceId = recipientDeviceId,
            createdAt = now,
            expiresAt = expiresAt,
            hopCount = 0,
            maxHops = RelayEngine.DEFAULT_MAX_HOPS,
            content = content
        )

        // Check transport readiness / connection
        val connectedPeers = transport.peersFlow.value.filter { it.isConnected }
        
        // Look up the recipient among connected peers by device id
        val targetPeer = connectedPeers.find { it.deviceId == recipientDeviceId }

        // The direct path is taken only when the recipient is in the current snapshot of connected
        // peers; the status is raised after sendPayload returns.
        if (targetPeer != null) {
            transport.sendPayload(targetPeer.endpointId, payload)
            messageDao.updateDeliveryStatus(messageId, DeliveryStatus.SENT_TO_NEARBY)
        } else {
            // Not directly connected to recipient. Use relaying or channel broadcasting instead.
            if (conversationType == ConversationType.COMMUNITY_CHANNEL) {
                // A channel message is broadcast whatever the relay setting; with zero peers
                // reached the row stays QUEUED_LOCALLY.
                val broadcastedCount = transport.broadcastToConnectedPeers(payload)
                if (broadcastedCount > 0) {
                    messageDao.updateDeliveryStatus(messageId, DeliveryStatus.SENT_TO_NEARBY)
                }
            } else if (connectedPeers.isNotEmpty() && identityManager.isRelayEnabled()) {
                // Forward to connected neighbors to relay hop-by-hop
                val relayedCount = transport.broadcastToConnectedPeers(payload)
                // Relaying needs at least one connected peer and relay enabled, e.g. peers A and B
                // connected, recipient C absent: the payload goes to both, count 2, status
                // RELAYED; with relay disabled nothing is sent.
                if (relayedCount > 0) {
                    messageDao.updateDeliveryStatus(messageId, DeliveryStatus.RELAYED)
                }
            }
        }

        if (targetPeer == null) {
            // Fires even when a broadcast or relay reached peers, since only a direct send counts
            // as reaching the recipient.
            onMessageQueued?.invoke()
        }

        return msgEntity
    }

    suspend fun retryMessage(messageId: String) {
        // An unknown id returns silently, and delivered or read messages are left alone.
        val entity = messageDao.getMessageById(messageId) ?: return
        if (entity.deliveryStatus == DeliveryStatus.DELIVERED || entity.deliveryStatus == DeliveryStatus.READ) {
            return
        }
        // The retry bump is made before sending and passes QUEUED_LOCALLY, which the row keeps if
        // no peer is connected.
        messageDao.incrementRetry(messageId, DeliveryStatus.QUEUED_LOCALLY)
        // If the conversation no longer exists the type is null and the payload falls back to
        // CHAT.
        val conversationType = conversationDao.getConversationById(entity.conversationId)?.conversationType

        // The payload is rebuilt from the stored row, keeping the original id, timestamps and hop
        // count so receivers treat it as the same message.
        val payload = MeshPayload(
            type = if (conversationType == ConversationType.COMMUNITY_CHANNEL) PayloadType.CHANNEL_BROADCAST else PayloadType.CHAT,
            messageId = entity.messageId,
            conversationId = entity.conversationId,
            senderDeviceId = entity.senderDeviceId,
            senderNickname = entity.senderNickname,
            recipientDeviceId = entity.recipientId,
            createdAt = entity.createdAt,
            expiresAt = entity.expiresAt,
            hopCount = entity.hopCount,
            maxHops = entity.maximumHops,
            content = entity.content
        )

        val connectedPeers = transport.peersFlow.value.filter { it.isConnected }
        
        val peer = connectedPeers.find { it.deviceId == entity.recipientId }
        if (peer != null) {
            transport.sendPayload(peer.endpointId, payload)
            messageDao.updateDeliveryStatus(messageId, DeliveryStatus.SENT_TO_NEARBY)
        } else if (connectedPeers.isNotEmpty()) {
            // Unlike sendMessage, a retry broadcasts without checking the relay setting or the
            // count reached, and marks channel messages RELAYED too.
            transport.broadcastToConnectedPeers(payload)
            messageDao.updateDeliveryStatus(messageId, DeliveryStatus.RELAYED)
        }

        if (peer == null) {
            onMessageQueued?.invoke()
        }
    }

    /**
     * Receipts are handled first and return early; only chats addressed here or channel broadcasts
     * are then deduplicated, stored and, for direct chats, acknowledged.
     */
    internal suspend fun handleIncomingPayload(payload: MeshPayload) {
        val myId = identityManager.deviceId

        // Check if it's a delivery receipt
        if (payload.type == PayloadType.DELIVERY_ACK) {
            Log.d(TAG, "Received delivery acknowledgement for message: ${payload.messageId}")
            // Each receipt gets a fresh id, so repeated acknowledgements add extra rows; the
            // acknowledging device is the payload's sender.
            deliveryReceiptDao.insertReceipt(
                DeliveryReceiptEntity(
                    receiptId = UUID.randomUUID().toString(),
                    messageId = payload.messageId,
                    recipientDeviceId = payload.senderDeviceId,
                    receivedAt = System.currentTimeMillis(),
                    receiptType = "DELIVERED"
                )
            )
            // The status is set by message id alone, without checking that the message is
            // outgoing.
            messageDao.updateDeliveryStatus(payload.messageId, DeliveryStatus.DELIVERED)
            return
        }

        if (payload.type == PayloadType.READ_RECEIPT) {
            Log.d(TAG, "Received read receipt for message: ${payload.messageId}")
            deliveryReceiptDao.insertReceipt(
                DeliveryReceiptEntity(
                    receiptId = UUID.randomUUID().toString(),
                    messageId = payload.messageId,
                    recipientDeviceId = payload.senderDeviceId,
                    receivedAt = System.currentTimeMillis(),
                    receiptType = "READ"
                )
            )
            messageDao.updateDeliveryStatus(payload.messageId, DeliveryStatus.READ)
            return
        }

        // Check if recipient is me, or if it's a public channel broadcast
        val isMine = payload.recipientDeviceId == myId
        val isPublicBroadcast = payload.type == PayloadType.CHANNEL_BROADCAST

        // Payloads addressed to other devices are dropped here and are not forwarded by this
        // repository.
        if (!isMine && !isPublicBroadcast) {
            // Not meant for me.
            return
        }

        // Check if we already have this message
        val existing = messageDao.getMessageById(payload.messageId)
        // Relayed copies can arrive through several neighbours, so the message id acts as the
        // deduplication key.
        if (existing != null) {
            Log.d(TAG, "Incoming message ${payload.messageId} already exists locally. Suppressing duplicate.")
            return
        }

        // A direct chat is filed under "dm_" plus the peer's device id, as the sender's own is.
        val targetConversationId = if (isPublicBroadcast) payload.conversationId else "dm_${payload.senderDeviceId}"
        // Channels are titled by their id, direct chats by the sender's nickname.
        val targetConversationTitle = if (isPublicBroadcast) targetConversationId else payload.senderNickname
        val convType = if (isPublicBroadcast) ConversationType.COMMUNITY_CHANNEL else ConversationType.DIRECT

        // Update or create conversation
        val existingConv = conversationDao.getConversationById(targetConversationId)
        // A new conversation starts with one unread message; an existing one only gets its
        // last-message fields updated here.
        if (existingConv == null) {
            val newConv = ConversationEntity(
                conversationId = targetConversationId,
                conversationType = convType,
                title = targetConversationTitle,
                participantIds = payload.senderDeviceId,
                createdAt = payload.createdAt,
                lastMessageAt = payload.createdAt,
                lastMessagePreview = payload.content,
                unreadCount = 1
            )
            conversationDao.insertOrUpdate(newConv)
        } else {
            conversationDao.updateLastMessage(targetConversationId, payload.createdAt, payload.content)
        }

        // Store the message locally
        val msgEntity = MessageEntity(
            messageId = payload.messageId,
            conversationId = targetConversationId,
            senderDeviceId = payload.senderDeviceId,
            senderNickname = payload.senderNickname,
            recipientId = payload.recipientDeviceId,
            createdAt = payload.createdAt,
            expiresAt = payload.expiresAt,
            content = payload.content,
            deliveryStatus = DeliveryStatus.DELIVERED,
            hopCount = payload.hopCount,
            maximumHops = payload.maxHops,
            isOutgoing = false
        )
        // Incoming rows are stored as DELIVERED, which is the state markConversationRead treats as
        // not yet read.
        messageDao.insertMessage(msgEntity)

        // Auto-acknowledge delivery back to sender
        if (isMine) {
            // The acknowledgement is broadcast to all peers because the original sender may be
            // several hops away; it carries the sender's conversation id, not the local dm_ id.
            val ackPayload = MeshPayload(
                type = PayloadType.DELIVERY_ACK,
                messageId = payload.messageId,
                conversationId = payload.conversationId,
                senderDeviceId = myId,
                senderNickname = identityManager.nickname,
                recipientDeviceId = payload.senderDeviceId,
                createdAt = System.currentTimeMillis(),
                content = "ACK_DELIVERED"
            )
            // Broadcast acknowledgement in the mesh back
            transport.broadcastToConnectedPeers(ackPayload)
        }
    }
    
    suspend fun markConversationRead(conversationId: String) {
        // The conversation is marked read even when read receipts are disabled.
        conversationDao.markAsRead(conversationId)
        // Emit read receipt if enabled: one per incoming message not yet read, naming that message
        if (identityManager.isReadReceiptsEnabled) {
            // first() takes one snapshot of the conversation; e.g. three incoming DELIVERED, one
            // READ and two outgoing messages yield three receipts.
            val unread = messageDao.observeMessagesForConversation(conversationId).first()
                .filter { !it.isOutgoing && it.deliveryStatus == DeliveryStatus.DELIVERED }
            val myId = identityManager.deviceId
            for (message in unread) {
                val ackPayload = MeshPayload(
                    type = PayloadType.READ_RECEIPT,
                    messageId = message.messageId,
                    conversationId = conversationId,
                    senderDeviceId = myId,
                    senderNickname = identityManager.nickname,
                    recipientDeviceId = message.senderDeviceId,
                    createdAt = System.currentTimeMillis(),
                    content = "ACK_READ"
                )
                transport.broadcastToConnectedPeers(ackPayload)
                // Setting each message to READ keeps a later call from sending its receipt again.
                messageDao.updateDeliveryStatus(message.messageId, DeliveryStatus.READ)
            }
        }
    }

    suspend fun deleteConversation(conversationId: String) {
        // Messages are removed before their conversation; delivery receipts are not touched by
        // this method.
        messageDao.deleteMessagesForConversation(conversationId)
        conversationDao.deleteConversation(conversationId)
    }

    suspend fun purgeAllData() {
        // Clears every message and conversation; the delivery receipt table is not cleared here.
        messageDao.deleteAllMessages()
        conversationDao.deleteAllConversations()
    }
}
