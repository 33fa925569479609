/*
 * Keeps the local message and conversation store in step with a remote HTTP gateway. Construction
 * builds a Retrofit client and starts two coroutines on the given scope: one syncs whenever
 * connectivity turns on, and one syncs every ten seconds while online. Each pass in
 * performFullSync runs in a fixed order. It first registers the device if no token is stored, then
 * uploads pending outgoing messages, then downloads messages newer than the last sync time and
 * stores them. Progress and failures are published through three StateFlows, and the isSyncing
 * flag keeps passes from overlapping.
 */
package org.evritia.gateway

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.evritia.data.local.dao.ConversationDao
import org.evritia.data.local.dao.MessageDao
import org.evritia.data.local.entity.ConversationEntity
import org.evritia.data.local.entity.MessageEntity
import org.evritia.data.model.ConversationType
import org.evritia.data.model.DeliveryStatus
import org.evritia.security.IdentityManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GatewaySyncRepository(
    private val messageDao: MessageDao,
    private val conversationDao: ConversationDao,
    private val identityManager: IdentityManager,
    private val networkMonitor: NetworkMonitor,
    // The system property evritia.gateway.url points the app at another gateway.
    baseUrl: String = System.getProperty("evritia.gateway.url") ?: "https://api.meshgateway.example/",
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {
    companion object {
        private const val TAG = "MeshGatewaySync"
    }

    /**
     * Holds the wall-clock millis taken just before the last successful download. It stays 0 until
     * a pass succeeds, so the first download asks for everything since 0.
     */
    private val _lastSyncTimestamp = MutableStateFlow<Long>(0L)
    val lastSyncTimestamp: StateFlow<Long> = _lastSyncTimestamp.asStateFlow()

    /**
     * Set to null after a successful pass and to the failure message otherwise. A pass that stops
     * for a missing token leaves it as it was.
     */
    private val _recentError = MutableStateFlow<String?>(null)
    val recentError: StateFlow<String?> = _recentError.asStateFlow()

    /**
     * Serves as the lock shared by the two background loops and any outside caller of
     * performFullSync.
     */
    private val _isSyncing = MutableStateFlow<Boolean>(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val apiService: GatewayApiService

    init {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Connect and read both time out after 10 seconds, so a stalled gateway fails the pass
        // instead of keeping isSyncing true while it waits.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        // Retrofit rejects a base URL that does not end in "/", so a value from the system
        // property must keep the trailing slash that the default has.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit.create(GatewayApiService::class.java)

        // Start background observer for network availability
        scope.launch {
            // Collecting a StateFlow delivers its current value first, so a device that is already
            // online syncs right after construction. After that it syncs only on changes, since
            // equal values are not re-emitted.
            networkMonitor.isInternetAvailable.collect { isAvailable ->
                if (isAvailable) {
                    Log.i(TAG, "Internet connectivity detected. Triggering gateway sync...")
                    performFullSync()
                }
            }
        }

        // Trigger a background sync every 10 seconds if connected
        scope.launch {
            while (true) {
                // The delay comes before the check, so the first periodic pass starts 10 seconds
                // after construction. If a pass is still running, this call returns false at once.
                delay(10000L)
                if (networkMonitor.isInternetAvailable.value) {
                    performFullSync()
                }
            }
        }
    }

    suspend fun performFullSync(): Boolean {
        // When offline, the pass stops before touching isSyncing, so nothing is left locked.
        if (!networkMonitor.isInternetAvailable.value) {
            _recentError.value = "Internet unavailable"
            return false
        }
        // compareAndSet claims the flag atomically. A caller that loses the race returns false
        // without changing recentError.
        if (!_isSyncing.compareAndSet(false, true)) return false

        try {
            // Step 1: Ensure device is registered and has a valid gateway token
            ensureDeviceRegistered()
            // This early return reports failure without setting recentError, and the finally block
            // still clears isSyncing.
            val token = identityManager.getGatewayAuthToken() ?: return false
            val authHeader = "Bearer $token"

            // Step 2: Upload any pending outgoing messages
            uploadQueuedMessages(authHeader)

            // Step 3: Download any pending incoming/group messages waiting for us
            // The pass counts from just before this download, so the next download also asks for
            // what reaches the gateway while this pass runs.
            val downloadAskedAt = System.currentTimeMillis()
            downloadWaitingMessages(authHeader)

            // Success!
            _lastSyncTimestamp.value = downloadAskedAt
            // For example, a pass whose download starts at 5000 stores 5000 even if it finishes at
            // 7000, so messages reaching the gateway at 6000 are requested again by the next pass.
            _recentError.value = null
            Log.i(TAG, "Gateway synchronization completed successfully.")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Gateway sync error: ${e.message}", e)
            _recentError.value = e.message ?: "Sync connection failed"
            return false
        } finally {
            // This runs on every exit from the try, including the early token return and thrown
            // errors, so the flag cannot stay stuck at true.
            _isSyncing.value = false
        }
    }

    private suspend fun ensureDeviceRegistered() {
        val currentToken = identityManager.getGatewayAuthToken()
        // A stored token means no network call, so registration runs only while no token is held.
        if (currentToken != null) return // Already registered

        val requestBody = DeviceRegisterRequest(
            deviceId = identityManager.deviceId,
            nickname = identityManager.nickname,
            publicKey = identityManager.getPublicKeyBase64()
        )

        val response = apiService.registerDevice(requestBody)
        // A successful status with an empty body is treated as a failure, just like an error
        // status.
        if (response.isSuccessful && response.body() != null) {
            val regResponse = response.body()!!
            identityManager.setGatewayAuthToken(regResponse.authToken)
            Log.i(TAG, "Registered device ${regResponse.deviceId} with backend gateway.")
        } else {
            throw IllegalStateException("Failed to register with gateway: ${response.code()}")
        }
    }

    private suspend fun uploadQueuedMessages(authHeader: String) {
        val now = System.currentTimeMillis()
        // The current time is handed to the DAO query, which decides which outgoing messages count
        // as pending.
        val pending = messageDao.getPendingOutgoingMessages(now)
        // With nothing pending, no upload request is sent.
        if (pending.isEmpty()) return

        val syncItems = pending.map { entity ->
            MessageSyncItem(
                messageId = entity.messageId,
                conversationId = entity.conversationId,
                senderDeviceId = entity.senderDeviceId,
                senderNickname = entity.senderNickname,
                recipientDeviceId = entity.recipientId,
                createdAt = entity.createdAt,
                expiresAt = entity.expiresAt,
                content = entity.content,
                hopCount = entity.hopCount,
                maxHops = entity.maximumHops
            )
        }

        // The whole batch goes out in one request, so a failed response fails every message in it
        // at once.
        val response = apiService.uploadSyncMessages(authHeader, SyncUploadRequest(messages = syncItems))
        // A failed upload response throws into performFullSync's catch, which records it in
        // recentError.
        if (response.isSuccessful && response.body() != null) {
            val res = response.body()!!
            // Mark messages as successfully synced
            res.acceptedMessageIds.forEach { acceptedId ->
                messageDao.updateDeliveryStatus(acceptedId, DeliveryStatus.SYNCHRONIZED_ONLINE)
            }
            Log.i(TAG, "Uploaded ${res.acceptedCount} messages to gateway.")
        } else {
            throw IllegalStateException("Failed to upload to gateway: ${response.code()}")
        }
    }

    private suspend fun downloadWaitingMessages(authHeader: String) {
        // This reads the value the previous successful pass stored, because performFullSync
        // updates it only after this call returns.
        val lastSyncTime = _lastSyncTimestamp.value
        val response = apiService.downloadPendingMessages(authHeader, lastSyncTime)
        if (response.isSuccessful && response.body() != null) {
            val downloadedItems = response.body()!!.messages
            // A direct chat is filed under "dm_" plus the peer's device id, as the sender's own is.
            downloadedItems.map { it.copy(conversationId = "dm_${it.senderDeviceId}") }.forEach { item ->
                // Only insert if we don't already have it
                val existing = messageDao.getMessageById(item.messageId)
                // A message already stored is skipped entirely. It gets no conversation update, no
                // insert and no acknowledgment.
                if (existing == null) {
                    // Upsert conversation listing
                    val conv = conversationDao.getConversationById(item.conversationId)
                    // A conversation created here takes its title from the sender's nickname,
                    // starts with an unread count of 1, and uses the message time as both its
                    // creation and last-message time.
                    if (conv == null) {
                        conversationDao.insertOrUpdate(ConversationEntity(
                            conversationId = item.conversationId,
                            conversationType = ConversationType.DIRECT,
                            title = item.senderNickname,
                            participantIds = item.senderDeviceId,
                            createdAt = item.createdAt,
                            lastMessageAt = item.createdAt,
                            lastMessagePreview = item.content,
                            unreadCount = 1
                        ))
                    } else {
                        // For an existing conversation, only the last-message time and preview are
                        // passed on. Any unread-count change is left to the DAO.
                        conversationDao.updateLastMessage(item.conversationId, item.createdAt, item.content)
                    }

                    // Persist message as DELIVERED
                    messageDao.insertMessage(MessageEntity(
                        messageId = item.messageId,
                        conversationId = item.conversationId,
                        senderDeviceId = item.senderDeviceId,
                        senderNickname = item.senderNickname,
                        recipientId = item.recipientDeviceId,
                        createdAt = item.createdAt,
                        expiresAt = item.expiresAt,
                        content = item.content,
                        deliveryStatus = DeliveryStatus.DELIVERED,
                        hopCount = item.hopCount,
                        maximumHops = item.maxHops,
                        isOutgoing = false
                    ))

                    // Acknowledge delivery to the gateway
                    apiService.acknowledgeMessage(authHeader, MessageAckRequest(item.messageId, "DELIVERED"))
                }
            }
            // The count logged includes messages that were skipped as already stored.
            Log.i(TAG, "Downloaded ${downloadedItems.size} waiting messages from gateway.")
        } else {
            // The run fails, so the last-sync time stays and the next download asks again.
            throw IllegalStateException("Failed to download from gateway: ${response.code()}")
        }
    }
}
