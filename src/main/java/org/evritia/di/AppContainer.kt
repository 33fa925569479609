/*
 * Builds the app's shared objects on first use through lazy properties, wiring one database,
 * identity manager and mesh transport into the relay engine, the repositories and gateway sync.
 * Because every property is lazy, each object is created when it is first touched, pulling in its
 * own dependencies at that moment. MessageRepository gets a callback that starts a full gateway
 * sync on a background scope each time a message is queued.
 */
package org.evritia.di

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.evritia.data.local.EvriTiaDatabase
import org.evritia.data.repository.ConversationRepository
import org.evritia.data.repository.DeviceRepository
import org.evritia.data.repository.MessageRepository
import org.evritia.gateway.GatewaySyncRepository
import org.evritia.gateway.NetworkMonitor
import org.evritia.relay.RelayEngine
import org.evritia.security.IdentityManager
import org.evritia.transport.MeshTransport
import org.evritia.transport.NearbyConnectionsTransport

class AppContainer(private val context: Context) {

    /**
     * Jobs launched from this scope run on the IO dispatcher and are not tied to any screen's
     * lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // Database
    val database: EvriTiaDatabase by lazy {
        EvriTiaDatabase.getInstance(context)
    }

    // Identity
    val identityManager: IdentityManager by lazy {
        IdentityManager(context)
    }

    // Transport layer
    val transport: MeshTransport by lazy {
        NearbyConnectionsTransport(context)
    }

    // Store-and-forward relay
    val relayEngine: RelayEngine by lazy {
        RelayEngine(database.relayQueueDao(), identityManager, transport)
    }

    // Gateway sync
    val networkMonitor: NetworkMonitor by lazy {
        NetworkMonitor(context)
    }

    // Repositories
    val conversationRepository: ConversationRepository by lazy {
        ConversationRepository(database.conversationDao())
    }

    val deviceRepository: DeviceRepository by lazy {
        DeviceRepository(database.deviceDao(), identityManager)
    }

    val gatewaySyncRepository: GatewaySyncRepository by lazy {
        GatewaySyncRepository(
            messageDao = database.messageDao(),
            conversationDao = database.conversationDao(),
            identityManager = identityManager,
            networkMonitor = networkMonitor
        )
    }

    val messageRepository: MessageRepository by lazy {
        MessageRepository(
            messageDao = database.messageDao(),
            conversationDao = database.conversationDao(),
            deliveryReceiptDao = database.deliveryReceiptDao(),
            identityManager = identityManager,
            transport = transport,
            onMessageQueued = {
                // Run a full gateway sync in the background
                scope.launch {
                    // Any Exception from the sync is logged as a warning and dropped, so a failed
                    // sync does not escape the launched coroutine uncaught. The next queued
                    // message starts another sync attempt.
                    try {
                        gatewaySyncRepository.performFullSync()
                    } catch (e: Exception) {
                        Log.w("AppContainer", "Auto-sync error: ${e.message}")
                    }
                }
            }
        )
    }
}
