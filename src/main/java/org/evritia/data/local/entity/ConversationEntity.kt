package org.evritia.data.local.entity

import org.evritia.data.model.ConversationType

/**
 * Participant ids share one String; both timestamps default to construction time, each read
 * separately.
 */
data class ConversationEntity(
    val conversationId: String,
    val conversationType: ConversationType,
    val title: String,
    val participantIds: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastMessageAt: Long = System.currentTimeMillis(),
    val lastMessagePreview: String = "",
    val unreadCount: Int = 0
)
