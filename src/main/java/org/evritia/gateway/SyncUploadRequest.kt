package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * DTO for upload (push) request.
 */
data class SyncUploadRequest(
    @SerializedName("messages")
    val messages: List<MessageSyncItem>
)
