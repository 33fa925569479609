/*
 * Lists the stages a message moves through, each with a display label, and sorts them into
 * terminal and pending groups.
 */
package org.evritia.data.model

/**
 * Detailed delivery lifecycle status of messages
 */
enum class DeliveryStatus(val displayName: String) {
    DRAFT("Draft"),
    QUEUED_LOCALLY("Queued Locally"),
    SENT_TO_NEARBY("Sent to Nearby Peer"),
    RELAYED("Relayed via Mesh"),
    SYNCHRONIZED_ONLINE("Synchronized Online"),
    DELIVERED("Delivered to Recipient"),
    READ("Read"),
    EXPIRED("Expired"),
    FAILED("Delivery Failed");

    /**
     * DRAFT is neither terminal nor pending; every other stage falls into exactly one of the two
     * groups.
     */
    fun isTerminal(): Boolean {
        return this == DELIVERED || this == READ || this == EXPIRED || this == FAILED
    }

    fun isPending(): Boolean {
        return this == QUEUED_LOCALLY || this == SENT_TO_NEARBY || this == RELAYED || this == SYNCHRONIZED_ONLINE
    }
}
