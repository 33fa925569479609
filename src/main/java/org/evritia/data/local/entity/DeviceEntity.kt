/*
 * Room row for one device, keyed by deviceId, holding its public key, nickname, identity status,
 * self flag and timestamps.
 */
package org.evritia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row defaults to status "ACTIVE" and isSelf false, with createdAt and lastSeenAt both set
 * to construction time.
 */
@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val deviceId: String,
    val publicKey: String,
    val nickname: String,
    val createdAt: Long = System.currentTimeMillis(),
    val identityStatus: String = "ACTIVE",
    val isSelf: Boolean = false,
    val lastSeenAt: Long = System.currentTimeMillis()
)
