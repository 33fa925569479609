/*
 * Checks gateway sync end to end. A sync without internet fails, and arriving internet starts one
 * that registers. Later syncs keep the same token. Messages for unlinked phones go up, and replies
 * come down once. A refused token keeps the last sync time. internetComes edits Robolectric's
 * ConnectivityManager shadow, and syncDone reads the repository's state flows. The middle test
 * builds its own repositories on a cancelled scope and wraps a MessageDao so that an upload
 * happens inside a download.
 */
package org.evritia

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evritia.data.local.dao.MessageDao
import org.evritia.data.local.entity.MessageEntity
import org.evritia.data.model.DeliveryStatus
import org.evritia.di.AppContainer
import org.evritia.gateway.GatewaySyncRepository
import org.evritia.gateway.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class GatewayTest : AppTest() {

    /** Internet comes: the network gets its capability and, unless [quietly], every default-network callback is told. */
    private fun internetComes(quietly: Boolean = false) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
        // Only callbacks registered at this moment are told. With quietly, code sees internet only
        // by reading the network's capabilities itself.
        if (!quietly) shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
    }

    /**
     * Blocks on the DAO read and gives null when no row has that id, which the acknowledgement
     * check below relies on.
     */
    private fun AppContainer.status(messageId: String) =
        runBlocking { database.messageDao().getMessageById(messageId) }?.deliveryStatus

    /**
     * Needs both no sync running and a timestamp above 0, so neither a sync in progress nor a
     * start with no successful sync counts as done.
     */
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
        // Kept so the test can check later that the manual sync reuses this token instead of
        // registering again.
        val token = a.identityManager.getGatewayAuthToken()!!

        // A message queued for an unlinked phone is uploaded at once.
        val bob = phone("Bob")
        val bobId = bob.identityManager.deviceId
        val toBob = runBlocking { a.messageRepository.sendMessage("dm_$bobId", bobId, "Bob", "via the gateway") }
        // Also waits for isSyncing to drop, so the manual sync below does not overlap this upload
        // pass.
        await { a.status(toBob.messageId) == DeliveryStatus.SYNCHRONIZED_ONLINE && !a.gatewaySyncRepository.isSyncing.value }

        // Bob's answer waits at the gateway until Ana syncs.
        val anaId = a.identityManager.deviceId
        val toAna = runBlocking { bob.messageRepository.sendMessage("dm_$anaId", anaId, "Ana", "got it") }
        // Bob's copy turning SYNCHRONIZED_ONLINE means it is at the gateway, so the manual sync
        // that follows has something to download.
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

        // A token the gateway no longer takes: the download fails and the last sync stays.
        await { syncDone() }
        val lastSync = a.gatewaySyncRepository.lastSyncTimestamp.value
        // performFullSync is called directly, so recentError is already set when it returns.
        a.identityManager.setGatewayAuthToken("expired")
        runBlocking { a.gatewaySyncRepository.performFullSync() }
        assertEquals("Failed to download from gateway: 401", a.gatewaySyncRepository.recentError.value)
        assertEquals(lastSync, a.gatewaySyncRepository.lastSyncTimestamp.value)
    }

    @Test
    fun messageReachingTheGatewayDuringADownloadComesWithTheNextPass() {
        val ama = phone("Ama")
        val musa = phone("Musa")
        // Internet for the two repositories built here only, which sync only when called.
        listOf(ama, musa).forEach { it.networkMonitor }
        internetComes(quietly = true)
        // The Job is cancelled before any use, so anything launched in this scope never runs its
        // body, and these repositories sync only when performFullSync is called.
        val noLoops = CoroutineScope(Job().apply { cancel() })
        // Builds a separate GatewaySyncRepository on each call, with its own NetworkMonitor. The
        // messageDao parameter lets Musa's repository take a wrapped DAO.
        fun AppContainer.sync(messageDao: MessageDao = database.messageDao()) = GatewaySyncRepository(
            messageDao, database.conversationDao(), identityManager, NetworkMonitor(app), gateway.url, noLoops)

        val amaSync = ama.sync()
        val musaId = musa.identityManager.deviceId
        runBlocking {
            ama.messageRepository.sendMessage("dm_$musaId", musaId, "Musa", "Gateway hello 1")
            // hello 1 goes up in this sync. hello 2 is queued after it and stays local until the
            // nested sync inside Musa's download.
            assertTrue(amaSync.performFullSync())
            ama.messageRepository.sendMessage("dm_$musaId", musaId, "Musa", "Gateway hello 2")
        }
        // Ama uploads hello 2 while Musa stores hello 1, after his pass asked for its messages.
        val musaDao = musa.database.messageDao()
        // Interface delegation keeps every other DAO method as the real one. Only insertMessage
        // adds the nested upload, and it runs inside Musa's download, so the order is fixed
        // without relying on timing.
        val musaSync = musa.sync(object : MessageDao by musaDao {
            override suspend fun insertMessage(message: MessageEntity) {
                musaDao.insertMessage(message)
                if (message.content == "Gateway hello 1") assertTrue(amaSync.performFullSync())
            }
        })
        val fromAma = "dm_${ama.identityManager.deviceId}"
        runBlocking {
            // Two passes: the first stores hello 1 and triggers the upload, and the second must
            // still bring hello 2 despite what the first pass did.
            assertTrue(musaSync.performFullSync())
            assertTrue(musaSync.performFullSync())
            assertEquals(listOf("Gateway hello 1", "Gateway hello 2"),
                musaDao.observeMessagesForConversation(fromAma).first().map { it.content }.sorted())
        }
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
