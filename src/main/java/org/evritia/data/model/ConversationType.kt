/*
 * Two kinds of conversation: direct exchanges and community channels.
 */
package org.evritia.data.model

enum class ConversationType {
    DIRECT,
    COMMUNITY_CHANNEL
}
