/*
 * Kinds of mesh payload, from chat to receipts and discovery pings.
 */
package org.evritia.data.model

enum class PayloadType {
    CHAT,
    RELAY,
    DELIVERY_ACK,
    READ_RECEIPT,
    CHANNEL_BROADCAST,
    PEER_DISCOVERY_PING
}
