package org.evritia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import org.evritia.data.local.entity.DeliveryReceiptEntity

@Dao
interface DeliveryReceiptDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReceipt(receipt: DeliveryReceiptEntity)
}
