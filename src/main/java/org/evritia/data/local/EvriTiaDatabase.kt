package org.evritia.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.evritia.data.local.dao.ConversationDao
import org.evritia.data.local.dao.DeliveryReceiptDao
import org.evritia.data.local.dao.DeviceDao
import org.evritia.data.local.dao.MessageDao
import org.evritia.data.local.dao.RelayQueueDao
import org.evritia.data.local.entity.ConversationEntity
import org.evritia.data.local.entity.DeliveryReceiptEntity
import org.evritia.data.local.entity.DeviceEntity
import org.evritia.data.local.entity.MessageEntity
import org.evritia.data.local.entity.RelayQueueEntity

/**
 * The app's one Room database; enums are stored by name.
 */
@Database(
    entities = [
        ConversationEntity::class,
        DeviceEntity::class,
        MessageEntity::class,
        DeliveryReceiptEntity::class,
        RelayQueueEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class EvriTiaDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun deviceDao(): DeviceDao
    abstract fun messageDao(): MessageDao
    abstract fun deliveryReceiptDao(): DeliveryReceiptDao
    abstract fun relayQueueDao(): RelayQueueDao

    companion object {
        @Volatile
        private var instance: EvriTiaDatabase? = null

        fun getInstance(context: Context): EvriTiaDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    EvriTiaDatabase::class.java,
                    "evritia.db"
                ).build().also { instance = it }
            }
    }
}
