/*
 * Room row for the messages table, keyed by messageId. By default a new message is an outgoing
 * DRAFT with no hops or retries and a three-hop limit.
 */
package org.evritia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.evritia.data.model.DeliveryStatus

/**
 * The default expiresAt is 86,400,000 ms (24 hours) after its own clock read.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val messageId: String,
    val conversationId: String,
    val senderDeviceId: String,
    val senderNickname: String,
    val recipientId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + 24 * 60 * 60 * 1000,
    val content: String,
    val encryptedPayload: String = "",
    val deliveryStatus: DeliveryStatus = DeliveryStatus.DRAFT,
    val hopCount: Int = 0,
    val maximumHops: Int = 3,
    val isOutgoing: Boolean = true,
    val retryCount: Int = 0
)
