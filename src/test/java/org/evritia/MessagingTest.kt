/*
 * Checks messaging between phones. The home list opens and deletes conversations, and a direct
 * message gets a delivery receipt and then a read receipt. An unlinked message waits for Retry, a
 * channel message reaches every linked peer, and a message for a third phone is relayed. Two tests
 * call handleIncomingPayload on the repository and on the relay engine directly to pin down what
 * each accepts and refuses. openChatWith and send drive the UI, and messages takes one snapshot of
 * a conversation.
 */
package org.evritia

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evritia.data.model.ConversationType
import org.evritia.data.model.DeliveryStatus
import org.evritia.data.model.MeshPayload
import org.evritia.data.model.PayloadType
import org.evritia.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagingTest : AppTest() {

    /**
     * Takes only the first emission, a snapshot at call time, so checks of a later state sit
     * inside await.
     */
    private fun AppContainer.messages(conversationId: String) =
        runBlocking { messageRepository.observeMessages(conversationId).first() }

    /**
     * Expects a peer already linked: it waits for the connected label before tapping Message Peer.
     */
    private fun openChatWith(nickname: String) {
        compose.onNodeWithContentDescription("Nearby Devices").performClick()
        awaitText("Connected (Direct P2P Link)")
        compose.onNodeWithContentDescription("Message Peer").performClick()
        awaitText(nickname)
    }

    private fun send(text: String) {
        // Replacement clears any earlier text, so each send carries exactly the given string.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun homeListsOpensAndDeletesConversations() {
        runBlocking { a.conversationRepository.createOrGetChannel("general") }
        startApp("Ana")
        compose.onNodeWithText("#general").performClick()
        compose.onNodeWithText("Community channel", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Delete #general").performClick()
        awaitText("No conversations yet")
    }

    @Test
    fun deliveryAckThenReadReceiptReachTheSender() {
        val bob = startLinkedTo("Bob")
        openChatWith("Bob")

        compose.onNodeWithContentDescription("Send").assertExists()
        // Whitespace only: nothing is stored, which the single() check below also relies on.
        send("   ")
        assertTrue(a.messages("dm_" + bob.identityManager.deviceId).isEmpty())

        send("are you there?")
        awaitText("Delivered")
        val dm = "dm_" + a.identityManager.deviceId
        assertEquals(DeliveryStatus.DELIVERED, bob.messages(dm).single().deliveryStatus)
        // Marking the chat read on the receiving side is what turns the sender's label from
        // Delivered to Read.
        runBlocking { bob.messageRepository.markConversationRead(dm) }
        awaitText("Read")
    }

    @Test
    fun unlinkedMessageQueuesAndRetrySendsItOnceLinked() {
        val bob = startLinkedTo("Bob")
        openChatWith("Bob")
        // Drops the only link from this side. Waiting on bob's peers makes sure both ends see the
        // drop before the send.
        a.transport.disconnect(a.transport.peersFlow.value.single().endpointId)
        await { bob.transport.peersFlow.value.none { it.isConnected } }

        send("later")
        awaitText("Queued Locally")
        link(a, bob, "Bob")
        // Retry sends the queued message over the new link, and the exact list shows it arrived
        // once.
        compose.onNodeWithText("Retry").performClick()
        awaitText("Delivered")
        assertEquals(listOf("later"), bob.messages("dm_" + a.identityManager.deviceId).map { it.content })
    }

    @Test
    fun channelMessageReachesEveryLinkedPeer() {
        startApp("Ana")
        startSession()
        val bob = phone("Bob")
        val carol = phone("Carol")

        compose.onNodeWithContentDescription("Channels").performClick()
        compose.onNodeWithText("Channel name").performTextInput("general")
        compose.onNodeWithText("Join").performClick()
        awaitText("Community channel")
        send("early")
        awaitText("Queued Locally")
        link(a, bob, "Bob")
        link(a, carol, "Carol")
        compose.onNodeWithText("Retry").performClick()
        send("hello all")
        // Each receiver must hold exactly early and then hello all, so a missed peer, a duplicate
        // or a different order fails.
        await { listOf(bob, carol).all { it.messages("#general").map { m -> m.content } == listOf("early", "hello all") } }
        awaitText("Sent to Nearby")
    }

    @Test
    fun payloadForAThirdPhoneIsRelayed() {
        val bob = startLinkedTo("Bob")
        val carol = phone("Carol")
        link(carol, bob, "Bob")

        val carolId = carol.identityManager.deviceId
        val sent = runBlocking { a.messageRepository.sendMessage("dm_$carolId", carolId, "Carol", "via Bob") }
        // Compared by messageId, so Carol's copy must keep the sender's id across the hop through
        // Bob.
        await { carol.messages("dm_" + a.identityManager.deviceId).map { it.messageId } == listOf(sent.messageId) }
        assertEquals(DeliveryStatus.RELAYED, runBlocking { a.database.messageDao().getMessageById(sent.messageId) }!!.deliveryStatus)
    }

    @Test
    fun incomingPayloadRules() {
        val bob = phone("Bob")
        val myId = a.identityManager.deviceId
        // recipientDeviceId and conversationId both take the value of to, so a chat payload names
        // a device and a broadcast names the channel.
        fun payload(id: String, to: String, type: PayloadType = PayloadType.CHAT) = MeshPayload(
            type = type, messageId = id, conversationId = to, senderDeviceId = bob.identityManager.deviceId,
            senderNickname = "Bob", recipientDeviceId = to, content = "text $id"
        )
        runBlocking {
            a.messageRepository.handleIncomingPayload(payload("m1", "someone-else"))
            assertTrue(a.messages("dm_" + bob.identityManager.deviceId).isEmpty())

            a.messageRepository.handleIncomingPayload(payload("m2", myId))
            // Same messageId with other content: the first copy is kept, so duplicates are found
            // by id, not by content.
            a.messageRepository.handleIncomingPayload(payload("m2", myId).copy(content = "changed"))
            assertEquals(listOf("text m2"), a.messages("dm_" + bob.identityManager.deviceId).map { it.content })

            // An unknown channel named in a broadcast is created as a community channel.
            a.messageRepository.handleIncomingPayload(payload("c1", "#news", PayloadType.CHANNEL_BROADCAST))
            assertEquals(ConversationType.COMMUNITY_CHANNEL, a.conversationRepository.getConversation("#news")!!.conversationType)
        }
    }

    @Test
    fun relayRules() {
        val bob = phone("Bob")
        val now = System.currentTimeMillis()
        fun payload(id: String) = MeshPayload(
            type = PayloadType.CHAT, messageId = id, conversationId = "dm_x", senderDeviceId = "x",
            senderNickname = "X", recipientDeviceId = "elsewhere", content = "hop"
        )
        val relay = a.relayEngine
        runBlocking {
            // Each refused payload differs in one field from the accepted ok one: its own
            // recipient, expiry a millisecond ago, hopCount 3 of maxHops 5, or 70,000 characters
            // of content.
            assertFalse(relay.handleIncomingPayload(payload("own").copy(recipientDeviceId = a.identityManager.deviceId)))
            assertFalse(relay.handleIncomingPayload(payload("old").copy(expiresAt = now - 1)))
            assertFalse(relay.handleIncomingPayload(payload("far").copy(hopCount = 3, maxHops = 5)))
            assertFalse(relay.handleIncomingPayload(payload("big").copy(content = "x".repeat(70_000))))
            assertTrue(relay.handleIncomingPayload(payload("ok")))
            // The same messageId a second time is refused, so each id is relayed once.
            assertFalse(relay.handleIncomingPayload(payload("ok")))
            val queued = a.database.relayQueueDao().getActiveRelayQueue(now)
            // Only ok is queued, and it is stored with hopCount 1.
            assertEquals(listOf("ok" to 1), queued.map { it.messageId to it.hopCount })
        }
    }
}
