package org.evritia.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.evritia.data.local.entity.RelayQueueEntity

@Dao
interface RelayQueueDao {
    /** Returns the new row id. */
    @Insert
    suspend fun enqueue(entry: RelayQueueEntity): Long

    /** Entries still QUEUED and not expired at [now], oldest first. */
    @Query("SELECT * FROM relay_queue WHERE forwardingStatus = 'QUEUED' AND expiresAt > :now ORDER BY receivedAt")
    suspend fun getActiveRelayQueue(now: Long): List<RelayQueueEntity>

    @Query("UPDATE relay_queue SET forwardingStatus = :status, attemptCount = attemptCount + 1 WHERE messageId = :messageId")
    suspend fun updateStatus(messageId: String, status: String)

    /** Deletes entries expired at [now] or already FORWARDED; returns how many. */
    @Query("DELETE FROM relay_queue WHERE expiresAt <= :now OR forwardingStatus = 'FORWARDED'")
    suspend fun purgeExpiredOrForwarded(now: Long): Int
}
