package org.evritia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.evritia.data.local.entity.MessageEntity
import org.evritia.data.model.DeliveryStatus

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt")
    fun observeMessagesForConversation(conversationId: String): Flow<List<MessageEntity>>

    /** Outgoing, not expired at [now], and neither delivered nor synced yet. */
    @Query(
        "SELECT COUNT(*) FROM messages WHERE isOutgoing = 1 AND expiresAt > :now " +
            "AND deliveryStatus IN ('QUEUED_LOCALLY', 'SENT_TO_NEARBY', 'RELAYED')"
    )
    fun observePendingCount(now: Long): Flow<Int>

    @Query(
        "SELECT * FROM messages WHERE isOutgoing = 1 AND expiresAt > :now " +
            "AND deliveryStatus IN ('QUEUED_LOCALLY', 'SENT_TO_NEARBY', 'RELAYED') ORDER BY createdAt"
    )
    suspend fun getPendingOutgoingMessages(now: Long): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE messageId = :messageId")
    suspend fun getMessageById(messageId: String): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity)

    @Query("UPDATE messages SET deliveryStatus = :status WHERE messageId = :messageId")
    suspend fun updateDeliveryStatus(messageId: String, status: DeliveryStatus)

    @Query("UPDATE messages SET retryCount = retryCount + 1, deliveryStatus = :status WHERE messageId = :messageId")
    suspend fun incrementRetry(messageId: String, status: DeliveryStatus)

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteMessagesForConversation(conversationId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAllMessages()
}
