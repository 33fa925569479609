/*
 * Room row recording one receipt for a message on a recipient device, keyed by its own receiptId.
 */
package org.evritia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * receiptType has no default, so every new row must supply it, while receivedAt falls back to
 * construction time.
 */
@Entity(tableName = "delivery_receipts")
data class DeliveryReceiptEntity(
    @PrimaryKey val receiptId: String,
    val messageId: String,
    val recipientDeviceId: String,
    val receivedAt: Long = System.currentTimeMillis(),
    val receiptType: String
)
