package org.evritia.security

import android.content.Context
import android.util.Base64
import java.security.KeyPairGenerator
import java.util.UUID

/**
 * This device's identity and user settings, kept in SharedPreferences. The device id and the key
 * pair are made once, on first use, and then stay.
 */
class IdentityManager(context: Context) {

    private val prefs = context.getSharedPreferences("evritia_identity", Context.MODE_PRIVATE)

    val deviceId: String
        @Synchronized get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    var nickname: String
        get() = prefs.getString(KEY_NICKNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_NICKNAME, value).apply()

    var isReadReceiptsEnabled: Boolean
        get() = prefs.getBoolean(KEY_READ_RECEIPTS, true)
        set(value) = prefs.edit().putBoolean(KEY_READ_RECEIPTS, value).apply()

    /** How long a sent message lives, in days. */
    var retentionDays: Int
        get() = prefs.getInt(KEY_RETENTION_DAYS, 1)
        set(value) = prefs.edit().putInt(KEY_RETENTION_DAYS, value).apply()

    @Synchronized
    fun getPublicKeyBase64(): String {
        prefs.getString(KEY_PUBLIC_KEY, null)?.let { return it }
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        prefs.edit()
            .putString(KEY_PUBLIC_KEY, publicKey)
            .putString(KEY_PRIVATE_KEY, Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP))
            .apply()
        return publicKey
    }

    fun isProfileConfigured(): Boolean = prefs.getBoolean(KEY_PROFILE_CONFIGURED, false)

    fun setProfileConfigured(configured: Boolean) =
        prefs.edit().putBoolean(KEY_PROFILE_CONFIGURED, configured).apply()

    fun isRelayEnabled(): Boolean = prefs.getBoolean(KEY_RELAY_ENABLED, true)

    fun setRelayEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_RELAY_ENABLED, enabled).apply()

    fun isNearbyVisible(): Boolean = prefs.getBoolean(KEY_NEARBY_VISIBLE, true)

    fun setNearbyVisible(visible: Boolean) = prefs.edit().putBoolean(KEY_NEARBY_VISIBLE, visible).apply()

    /** Null until the gateway has registered this device. */
    fun getGatewayAuthToken(): String? = prefs.getString(KEY_GATEWAY_TOKEN, null)

    fun setGatewayAuthToken(token: String) = prefs.edit().putString(KEY_GATEWAY_TOKEN, token).apply()

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_NICKNAME = "nickname"
        const val KEY_PUBLIC_KEY = "public_key"
        const val KEY_PRIVATE_KEY = "private_key"
        const val KEY_PROFILE_CONFIGURED = "profile_configured"
        const val KEY_RELAY_ENABLED = "relay_enabled"
        const val KEY_READ_RECEIPTS = "read_receipts_enabled"
        const val KEY_NEARBY_VISIBLE = "nearby_visible"
        const val KEY_RETENTION_DAYS = "retention_days"
        const val KEY_GATEWAY_TOKEN = "gateway_auth_token"
    }
}
