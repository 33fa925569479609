package org.evritia.gateway

import com.google.gson.annotations.SerializedName

/**
 * DTO for device registration request.
 */
data class DeviceRegisterRequest(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("public_key")
    val publicKey: String
)
