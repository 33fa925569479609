/*
 * Keeps device rows for the local profile and for peers, using the identityStatus strings "ACTIVE"
 * and "BLOCKED" to mark whether a peer is blocked. saveSelfProfile first writes the nickname and
 * the configured flag into IdentityManager, then stores the self row. Blocking either updates an
 * existing row's status or inserts a placeholder row with an empty public key, so the block also
 * holds for a peer with no stored row.
 */
package org.evritia.data.repository

import kotlinx.coroutines.flow.Flow
import org.evritia.data.local.dao.DeviceDao
import org.evritia.data.local.entity.DeviceEntity
import org.evritia.security.IdentityManager

class DeviceRepository(
    private val deviceDao: DeviceDao,
    private val identityManager: IdentityManager
) {
    fun observeKnownDevices(): Flow<List<DeviceEntity>> = deviceDao.observeKnownDevices()

    fun observeBlockedDevices(): Flow<List<DeviceEntity>> = deviceDao.observeBlockedDevices()

    fun observeSelfDevice(): Flow<DeviceEntity?> = deviceDao.observeSelfDevice()

    /**
     * Each save rebuilds the self row from identityManager's device id and key, and resets
     * createdAt and lastSeenAt to now.
     */
    suspend fun saveSelfProfile(nickname: String) {
        identityManager.nickname = nickname
        identityManager.setProfileConfigured(true)
        
        val entity = DeviceEntity(
            deviceId = identityManager.deviceId,
            publicKey = identityManager.getPublicKeyBase64(),
            nickname = nickname,
            lastSeenAt = System.currentTimeMillis(),
            identityStatus = "ACTIVE",
            isSelf = true,
            createdAt = System.currentTimeMillis()
        )
        deviceDao.insertOrUpdate(entity)
    }

    suspend fun blockDevice(deviceId: String, nickname: String = "Blocked Peer") {
        val existing = deviceDao.getDeviceById(deviceId)
        if (existing != null) {
            // Only the status changes here; the stored public key and nickname of the existing row
            // are left as they were.
            deviceDao.updateIdentityStatus(deviceId, "BLOCKED")
        } else {
            val entity = DeviceEntity(
                deviceId = deviceId,
                publicKey = "",
                nickname = nickname,
                lastSeenAt = System.currentTimeMillis(),
                identityStatus = "BLOCKED",
                isSelf = false
            )
            deviceDao.insertOrUpdate(entity)
        }
    }

    suspend fun unblockDevice(deviceId: String) {
        deviceDao.updateIdentityStatus(deviceId, "ACTIVE")
    }

    suspend fun isBlocked(deviceId: String): Boolean {
        val device = deviceDao.getDeviceById(deviceId)
        // A device with no row (null) counts as not blocked, and so does any status other than
        // "BLOCKED", such as "ACTIVE".
        return device?.identityStatus == "BLOCKED"
    }
}
