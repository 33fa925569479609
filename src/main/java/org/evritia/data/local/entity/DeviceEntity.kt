package org.evritia.data.local.entity

/**
 * New devices default to identityStatus "ACTIVE" and isSelf false unless given.
 */
data class DeviceEntity(
    val deviceId: String,
    val publicKey: String,
    val nickname: String,
    val createdAt: Long = System.currentTimeMillis(),
    val identityStatus: String = "ACTIVE",
    val isSelf: Boolean = false,
    val lastSeenAt: Long = System.currentTimeMillis()
)
