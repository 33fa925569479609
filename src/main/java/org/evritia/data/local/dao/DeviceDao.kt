package org.evritia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evritia.data.local.entity.DeviceEntity

@Dao
interface DeviceDao {
    @Query("SELECT * FROM devices WHERE isSelf = 0 ORDER BY lastSeenAt DESC")
    fun observeKnownDevices(): Flow<List<DeviceEntity>>

    @Query("SELECT * FROM devices WHERE identityStatus = 'BLOCKED' ORDER BY nickname")
    fun observeBlockedDevices(): Flow<List<DeviceEntity>>

    @Query("SELECT * FROM devices WHERE isSelf = 1 LIMIT 1")
    fun observeSelfDevice(): Flow<DeviceEntity?>

    @Query("SELECT * FROM devices WHERE deviceId = :deviceId")
    suspend fun getDeviceById(deviceId: String): DeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(device: DeviceEntity)

    @Query("UPDATE devices SET identityStatus = :status WHERE deviceId = :deviceId")
    suspend fun updateIdentityStatus(deviceId: String, status: String)
}
