/*
 * Holds one message passed between devices and turns it into UTF-8 JSON bytes and back through
 * Gson.
 */
package org.evritia.data.model

import com.google.gson.Gson

/**
 * Structured message format broadcasted/relayed across network topologies
 */
data class MeshPayload(
    val type: PayloadType,
    val messageId: String,
    val conversationId: String,
    val senderDeviceId: String,
    val senderNickname: String,
    val recipientDeviceId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + 86400000L, // default 24 hours
    val hopCount: Int = 0,
    val maxHops: Int = 3,
    val content: String, // Encrypted data or unencrypted plain text
    val isEncrypted: Boolean = false,
    val signature: String? = null
) {
    fun toByteArray(): ByteArray {
        // Every constructor property is written, including hopCount and signature.
        val json = Gson().toJson(this)
        return json.toByteArray(Charsets.UTF_8)
    }

    companion object {
        /**
         * Returns null, not an exception, for bytes that are not valid JSON for this class; Gson
         * skips Kotlin defaults and null checks, so absent fields can come back null.
         */
        fun fromByteArray(bytes: ByteArray): MeshPayload? {
            return try {
                val json = String(bytes, Charsets.UTF_8)
                Gson().fromJson(json, MeshPayload::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
