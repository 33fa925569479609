/*
 * Holds the health endpoint's JSON reply of status, version and database strings.
 */
package org.evritia.gateway

import com.google.gson.annotations.SerializedName

data class HealthResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("database")
    val database: String
)
