/*
 * Declares the gateway's HTTP endpoints as suspend Retrofit calls that return raw Response
 * wrappers, so callers must check the status code and read the body themselves. Registration
 * yields an auth token; the upload, download and acknowledge calls each take an Authorization
 * header value, while health takes none.
 */
package org.evritia.gateway

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit interface for EvriTia Gateway API.
 */
interface GatewayApiService {

    @POST("api/v1/devices/register/")
    suspend fun registerDevice(
        @Body request: DeviceRegisterRequest
    ): Response<DeviceRegisterResponse>

    @POST("api/v1/sync/upload/")
    suspend fun uploadSyncMessages(
        @retrofit2.http.Header("Authorization") authHeader: String,
        @Body request: SyncUploadRequest
    ): Response<SyncUploadResponse>

    /**
     * When no timestamp is passed, since is sent as 0, the default.
     */
    @GET("api/v1/sync/download/")
    suspend fun downloadPendingMessages(
        @retrofit2.http.Header("Authorization") authHeader: String,
        @retrofit2.http.Query("since") sinceTimestamp: Long = 0
    ): Response<SyncDownloadResponse>

    @POST("api/v1/messages/acknowledge/")
    suspend fun acknowledgeMessage(
        @retrofit2.http.Header("Authorization") authHeader: String,
        @Body request: MessageAckRequest
    ): Response<Map<String, String>>

    @GET("api/v1/health/")
    suspend fun getHealth(): Response<HealthResponse>
}
