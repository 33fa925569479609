package org.evritia

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evritia.data.model.DeliveryStatus
import org.evritia.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class GatewayTest : AppTest() {

    /** Internet comes: the network gets its capability and every default-network callback is told. */
    private fun internetComes() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
    }

    private fun AppContainer.status(messageId: String) =
        runBlocking { database.messageDao().getMessageById(messageId) }?.deliveryStatus

    private fun syncDone() = a.gatewaySyncRepository.run { !isSyncing.value && lastSyncTimestamp.value > 0 }

    @Test
    fun syncRegistersUploadsAndDownloads() {
        startApp("Ana")
        compose.onNodeWithContentDescription("Connectivity").performClick()
        scrollTo("Sync With Gateway Now")
        compose.onNodeWithText("Sync With Gateway Now").performClick()
        awaitText("Last error: Internet unavailable")

        // Internet comes: the app syncs by itself and registers once.
        internetComes()
        await { syncDone() }
        val token = a.identityManager.getGatewayAuthToken()!!

        // A message queued for an unlinked phone is uploaded at once.
        val bob = phone("Bob")
        val bobId = bob.identityManager.deviceId
        val toBob = runBlocking { a.messageRepository.sendMessage("dm_$bobId", bobId, "Bob", "via the gateway") }
        await { a.status(toBob.messageId) == DeliveryStatus.SYNCHRONIZED_ONLINE && !a.gatewaySyncRepository.isSyncing.value }

        // Bob's answer waits at the gateway until Ana syncs.
        val anaId = a.identityManager.deviceId
        val toAna = runBlocking { bob.messageRepository.sendMessage("dm_$anaId", anaId, "Ana", "got it") }
        await { bob.status(toAna.messageId) == DeliveryStatus.SYNCHRONIZED_ONLINE }
        scrollTo("Sync With Gateway Now")
        compose.onNodeWithText("Sync With Gateway Now").performClick()
        await { a.status(toAna.messageId) == DeliveryStatus.DELIVERED }
        assertEquals("Bob", runBlocking { a.conversationRepository.getConversation("dm_$bobId") }!!.title)
        awaitText("Device registered with the gateway.")
        assertEquals(token, a.identityManager.getGatewayAuthToken())

        // Acknowledged at the gateway: a later sync does not bring it again.
        runBlocking { a.messageRepository.deleteConversation("dm_$bobId") }
        runBlocking { a.gatewaySyncRepository.performFullSync() }
        assertNull(a.status(toAna.messageId))
        assertEquals(0, runBlocking { a.messageRepository.observePendingOutgoingCount().first() })
    }

    @Test
    fun failedRegistrationShowsItsErrorAndKeepsNoToken() {
        System.setProperty("evritia.gateway.url", gateway.url + "missing/")
        startApp("Ana")
        internetComes()
        compose.onNodeWithContentDescription("Connectivity").performClick()
        scrollTo("Gateway Sync")
        awaitText("Last error: Failed to register with gateway: 404")
        compose.onNodeWithText("Never synced").assertExists()
        assertNull(a.identityManager.getGatewayAuthToken())
    }
}
