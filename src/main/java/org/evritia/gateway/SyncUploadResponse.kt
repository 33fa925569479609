package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * Response from the sync endpoint after uploading payloads.
 */
data class SyncUploadResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("accepted_count")
    val acceptedCount: Int,

    @SerializedName("duplicate_count")
    val duplicateCount: Int,

    @SerializedName("accepted_message_ids")
    val acceptedMessageIds: List<String>
)
