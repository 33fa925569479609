/*
 * Checks what the Privacy & Security and Share App screens change. Relay off makes the relay
 * engine refuse, and read receipts off leave the sender at DELIVERED. Retention sets expiry, and
 * blocked peers are listed and unblocked. Purge removes everything, and sharing starts a chooser
 * holding the APK's content URI. openMenu reaches each screen through the More menu.
 */
package org.evritia

import android.content.Intent
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evritia.data.model.DeliveryStatus
import org.evritia.data.model.MeshPayload
import org.evritia.data.model.PayloadType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrivacyShareTest : AppTest() {

    private fun openMenu(entry: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    @Test
    fun relayOffMakesTheRelayEngineIgnorePayloadsForOthers() {
        startApp("Ana")
        openMenu("Privacy & Security")
        compose.onNodeWithText("Relay messages for others").performClick()
        assertFalse(a.identityManager.isRelayEnabled())
        // Addressed to neither phone, the same shape that relayRules accepts, so the refusal comes
        // from the switch.
        val forOthers = MeshPayload(
            type = PayloadType.CHAT, messageId = "m1", conversationId = "dm_x", senderDeviceId = "x",
            senderNickname = "X", recipientDeviceId = "y", content = "hop"
        )
        assertFalse(runBlocking { a.relayEngine.handleIncomingPayload(forOthers) })
    }

    @Test
    fun readReceiptsOffSendNoneAndRetentionSetsExpiry() {
        val bob = startLinkedTo("Bob")
        openMenu("Privacy & Security")
        compose.onNodeWithText("Read receipts").performClick()
        // The 7 choice sets retention to seven days, which the expiresAt check at the end
        // confirms.
        compose.onNodeWithText("7").performClick()

        val anaId = a.identityManager.deviceId
        val sent = runBlocking { bob.messageRepository.sendMessage("dm_$anaId", anaId, "Ana", "hi") }
        // Waiting for DELIVERED first means an unchanged status later is not just a message still
        // in flight.
        await { runBlocking { bob.database.messageDao().getMessageById(sent.messageId) }!!.deliveryStatus == DeliveryStatus.DELIVERED }
        runBlocking { a.messageRepository.markConversationRead("dm_" + bob.identityManager.deviceId) }
        // A receipt that must not come cannot be awaited, so the test allows 300 ms and calls
        // idle() before checking.
        Thread.sleep(300)
        idle()
        assertEquals(DeliveryStatus.DELIVERED, runBlocking { bob.database.messageDao().getMessageById(sent.messageId) }!!.deliveryStatus)

        // Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000. Sending to the unlinked
        // x is enough, since expiry is set when the message is created.
        val mine = runBlocking { a.messageRepository.sendMessage("dm_x", "x", "X", "kept a week") }
        assertEquals(7 * 24 * 3600 * 1000L, mine.expiresAt - mine.createdAt)
    }

    @Test
    fun peerBlockedFromChatIsListedAndUnblocked() {
        val bob = startLinkedTo("Bob")
        compose.onNodeWithContentDescription("Nearby Devices").performClick()
        compose.onNodeWithContentDescription("Message Peer").performClick()
        compose.onNodeWithContentDescription("Block Peer").performClick()
        val bobId = bob.identityManager.deviceId
        await { runBlocking { a.deviceRepository.isBlocked(bobId) } }

        compose.onNodeWithContentDescription("Back").performClick()
        openMenu("Privacy & Security")
        // The count is part of the heading text, so exactly one blocked device is expected.
        scrollTo("Blocked devices (1)")
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("Unblock").performClick()
        awaitText("Blocked devices (0)")
        assertFalse(runBlocking { a.deviceRepository.isBlocked(bobId) })
    }

    @Test
    fun purgeEmptiesTheHomeList() {
        runBlocking {
            a.conversationRepository.createOrGetChannel("general")
            a.messageRepository.sendMessage("#general", "#general", "#general", "hello")
        }
        startApp("Ana")
        openMenu("Privacy & Security")
        scrollTo("Purge all messages and conversations")
        compose.onNodeWithText("Purge all messages and conversations").performClick()
        // Confirms in the dialog that the first tap opens.
        compose.onNodeWithText("Purge").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        awaitText("No conversations yet")
        assertTrue(runBlocking { a.messageRepository.observeMessages("#general").first() }.isEmpty())
    }

    @Test
    fun shareAppStartsAChooserWithTheApkUri() {
        startApp("Ana")
        openMenu("Share App")
        compose.onNodeWithText("Share EvriTia APK").performClick()
        // Robolectric's nextStartedActivity gives the first intent started and removes it from the
        // record.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI names the fileprovider authority and the shared_apk path, while the file lies in
        // cacheDir/apk, so the provider's path mapping joins the two.
        assertEquals("content://org.evritia.fileprovider/shared_apk/EvriTia.apk", uri.toString())
        // A length above 0 shows the APK was copied, not just created empty.
        assertTrue(File(app.cacheDir, "apk/EvriTia.apk").length() > 0)
    }
}
