/*
 * Room row for one conversation, keyed by conversationId, holding its type, title, participants in
 * a single String column, timestamps, latest-message preview and unread count.
 */
package org.evritia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.evritia.data.model.ConversationType

/**
 * Both timestamps default to construction time, so a new conversation starts with lastMessageAt
 * about equal to createdAt.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val conversationId: String,
    val conversationType: ConversationType,
    val title: String,
    val participantIds: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastMessageAt: Long = System.currentTimeMillis(),
    val lastMessagePreview: String = "",
    val unreadCount: Int = 0
)
