/*
 * Renders one conversation list row per index, passing its card a navigation action that is
 * remembered per callback and conversation.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.evritia.data.local.entity.ConversationEntity

// Bridge class to provide @Composable lambda to LazyColumn
internal class ConversationItemContent(
    private val items: List<ConversationEntity>,
    private val onNavigateToChat: (String, String, String?, String?) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws.
        val conversation = items[index]
        // Rebuilt only when the callback or conversation changes, so recompositions reuse one
        // action.
        val navigateToChat = remember(onNavigateToChat, conversation) {
            navigateToChatAction(onNavigateToChat, conversation)
        }
        ConversationItemCard(
            conversation = conversation,
            onNavigateToChat = navigateToChat,
        )
    }
}
