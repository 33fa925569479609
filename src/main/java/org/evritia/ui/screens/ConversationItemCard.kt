package org.evritia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.evritia.data.local.entity.ConversationEntity
import org.evritia.data.model.ConversationType
import org.evritia.ui.theme.meshBluePrimary

/**
 * Opens the conversation: a channel is addressed by its own id, a direct chat by the peer's
 * device id.
 */
internal fun navigateToChatAction(
    onNavigateToChat: (String, String, String?, String?) -> Unit,
    conversation: ConversationEntity
): () -> Unit = {
    val isChannel = conversation.conversationType == ConversationType.COMMUNITY_CHANNEL
    onNavigateToChat(
        conversation.conversationId,
        conversation.title,
        if (isChannel) conversation.conversationId else conversation.participantIds,
        conversation.conversationType.name
    )
}

@Composable
internal fun ConversationItemCard(
    conversation: ConversationEntity,
    onNavigateToChat: () -> Unit
) {
    val isChannel = conversation.conversationType == ConversationType.COMMUNITY_CHANNEL
    Card(onClick = onNavigateToChat, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(meshBluePrimary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(if (isChannel) Icons.Default.Tag else Icons.Default.Person, contentDescription = null, tint = meshBluePrimary)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(conversation.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    conversation.lastMessagePreview,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(conversation.lastMessageAt)),
                    style = MaterialTheme.typography.labelSmall
                )
                if (conversation.unreadCount > 0) {
                    Badge { Text("${conversation.unreadCount}") }
                }
            }
        }
    }
}
