package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * DTO for message sync payload.
 */
data class MessageSyncItem(
    @SerializedName("message_id")
    val messageId: String,
    @SerializedName("conversation_id")
    val conversationId: String,
    @SerializedName("sender_device_id")
    val senderDeviceId: String,
    @SerializedName("sender_nickname")
    val senderNickname: String,
    @SerializedName("recipient_device_id")
    val recipientDeviceId: String,
    @SerializedName("created_at")
    val createdAt: Long,
    @SerializedName("expires_at")
    val expiresAt: Long,
    @SerializedName("content")
    val content: String,
    @SerializedName("hop_count")
    val hopCount: Int = 0,
    @SerializedName("max_hops")
    val maxHops: Int = 3
)
