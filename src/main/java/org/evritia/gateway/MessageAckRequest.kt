package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * DTO for message acknowledgment request.
 */
data class MessageAckRequest(
    @SerializedName("message_id")
    val messageId: String,
    @SerializedName("ack_type")
    val ackType: String
)
