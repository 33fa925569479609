/*
 * Wraps the conversation DAO and passes reads and observable streams straight through. The one
 * piece of added logic is channel creation: it normalizes the name to start with "#", returns the
 * stored row if one exists, and inserts a new row only otherwise.
 */
package org.evritia.data.repository

import kotlinx.coroutines.flow.Flow
import org.evritia.data.local.dao.ConversationDao
import org.evritia.data.local.entity.ConversationEntity
import org.evritia.data.model.ConversationType

class ConversationRepository(
    private val conversationDao: ConversationDao
) {
    fun observeAllConversations(): Flow<List<ConversationEntity>> =
        conversationDao.observeAllConversations()

    fun observeChannels(): Flow<List<ConversationEntity>> =
        conversationDao.observeConversationsByType(ConversationType.COMMUNITY_CHANNEL)

    fun observeConversation(conversationId: String): Flow<ConversationEntity?> =
        conversationDao.observeConversationById(conversationId)

    suspend fun getConversation(conversationId: String): ConversationEntity? =
        conversationDao.getConversationById(conversationId)

    suspend fun createOrGetChannel(channelName: String): ConversationEntity {
        // Channel ids always start with "#". So "general" becomes "#general" while "#general"
        // stays as is, and both spellings resolve to the same row.
        val channelId = if (channelName.startsWith("#")) channelName else "#$channelName"
        val existing = conversationDao.getConversationById(channelId)
        // An existing channel is returned unchanged, so a repeat call does not reset its unread
        // count, timestamps or preview.
        if (existing != null) return existing

        val entity = ConversationEntity(
            conversationId = channelId,
            conversationType = ConversationType.COMMUNITY_CHANNEL,
            title = channelId,
            participantIds = "",
            createdAt = System.currentTimeMillis(),
            lastMessageAt = System.currentTimeMillis(),
            lastMessagePreview = "Community Channel Created",
            unreadCount = 0
        )
        conversationDao.insertOrUpdate(entity)
        return entity
    }

    suspend fun deleteConversation(id: String) {
        conversationDao.deleteConversation(id)
    }
}
