package org.evritia.data.local.entity

/**
 * receivedAt defaults to construction time; receiptType has no default and must be passed.
 */
data class DeliveryReceiptEntity(
    val receiptId: String,
    val messageId: String,
    val recipientDeviceId: String,
    val receivedAt: Long = System.currentTimeMillis(),
    val receiptType: String
)
