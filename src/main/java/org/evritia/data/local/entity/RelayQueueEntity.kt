/*
 * Room row for the relay_queue table, holding a raw JSON payload with its status, attempt count
 * and hop limit.
 */
package org.evritia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A queueId of 0 lets Room assign one on insert. expiresAt has no default and must be set.
 */
@Entity(tableName = "relay_queue")
data class RelayQueueEntity(
    @PrimaryKey(autoGenerate = true) val queueId: Long = 0,
    val messageId: String,
    val senderDeviceId: String,
    val recipientDeviceId: String,
    val receivedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long,
    val forwardingStatus: String = "QUEUED",
    val attemptCount: Int = 0,
    val rawPayloadJson: String,
    val hopCount: Int = 0,
    val maxHops: Int = 3
)
