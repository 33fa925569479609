package org.evritia

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evritia.data.local.entity.MessageEntity
import org.evritia.data.local.entity.RelayQueueEntity
import org.evritia.data.model.DeliveryStatus
import org.evritia.security.IdentityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest : AppTest() {

    @Test
    fun pendingOutgoingLeavesOutExpiredDeliveredSyncedAndIncoming() = runBlocking {
        val now = System.currentTimeMillis()
        val dao = a.database.messageDao()
        fun message(id: String, status: DeliveryStatus, outgoing: Boolean = true, expiresAt: Long = now + 60_000) =
            MessageEntity(
                messageId = id, conversationId = "c", senderDeviceId = "me", senderNickname = "Me", recipientId = "you",
                expiresAt = expiresAt, content = id, deliveryStatus = status, isOutgoing = outgoing
            )
        listOf(
            message("queued", DeliveryStatus.QUEUED_LOCALLY),
            message("relayed", DeliveryStatus.RELAYED),
            message("expired", DeliveryStatus.QUEUED_LOCALLY, expiresAt = now - 1),
            message("delivered", DeliveryStatus.DELIVERED),
            message("synced", DeliveryStatus.SYNCHRONIZED_ONLINE),
            message("incoming", DeliveryStatus.QUEUED_LOCALLY, outgoing = false)
        ).forEach { dao.insertMessage(it) }
        assertEquals(listOf("queued", "relayed"), dao.getPendingOutgoingMessages(now).map { it.messageId }.sorted())
        assertEquals(2, dao.observePendingCount(now).first())
    }

    @Test
    fun relayQueueServesQueuedUnexpiredAndPurgesExpiredOrForwarded() = runBlocking {
        val now = System.currentTimeMillis()
        val dao = a.database.relayQueueDao()
        fun entry(id: String, expiresAt: Long = now + 60_000) = RelayQueueEntity(
            messageId = id, senderDeviceId = "s", recipientDeviceId = "r", expiresAt = expiresAt, rawPayloadJson = "{}"
        )
        dao.enqueue(entry("waiting"))
        dao.enqueue(entry("sent"))
        dao.enqueue(entry("stale", expiresAt = now - 1))
        dao.updateStatus("sent", "FORWARDED")
        assertEquals(listOf("waiting"), dao.getActiveRelayQueue(now).map { it.messageId })
        assertEquals(2, dao.purgeExpiredOrForwarded(now))
        assertEquals(listOf("waiting"), dao.getActiveRelayQueue(now).map { it.messageId })
    }

    @Test
    fun channelNamesWithAndWithoutHashAreOneChannel() = runBlocking {
        val first = a.conversationRepository.createOrGetChannel("general")
        val second = a.conversationRepository.createOrGetChannel("#general")
        assertEquals("#general", first.conversationId)
        assertEquals(first, second)
        assertEquals(1, a.conversationRepository.observeChannels().first().size)
    }

    @Test
    fun blockOfAnUnseenDeviceHoldsWhenItIsMet() = runBlocking {
        a.deviceRepository.blockDevice("never-met", "Mallory")
        assertTrue(a.deviceRepository.isBlocked("never-met"))
        assertEquals(listOf("Mallory"), a.deviceRepository.observeBlockedDevices().first().map { it.nickname })
        a.deviceRepository.blockDevice("never-met")
        assertEquals(listOf("Mallory"), a.deviceRepository.observeBlockedDevices().first().map { it.nickname })
    }

    @Test
    fun identityKeepsItsDeviceIdAndKeyAcrossInstances() {
        val first = IdentityManager(app)
        val id = first.deviceId
        val key = first.getPublicKeyBase64()
        val again = IdentityManager(app)
        assertEquals(id to key, again.deviceId to again.getPublicKeyBase64())
        assertTrue(key.length > 40)
    }
}
