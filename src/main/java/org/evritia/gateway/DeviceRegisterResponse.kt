package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * DTO for device registration response.
 */
data class DeviceRegisterResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("auth_token")
    val authToken: String,
    @SerializedName("device_id")
    val deviceId: String
)
