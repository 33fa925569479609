package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * DTO for download (pull) response.
 */
data class SyncDownloadResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("messages")
    val messages: List<MessageSyncItem>
)
