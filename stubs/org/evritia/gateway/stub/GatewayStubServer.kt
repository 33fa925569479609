// Stand-in for the EvriTia backend gateway (a Django server that can't be had here): a small
// working HTTP server on 127.0.0.1 that serves the five endpoints of GatewayApiService. It issues
// a token per device, checks the bearer token, stores uploaded messages per recipient, hands out
// those not yet acknowledged, and takes acknowledgements. Everything lives in memory.
// Start it for the app with its main(); tests start it in-process on a free port.
package org.evritia.gateway.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.evritia.gateway.DeviceRegisterRequest
import org.evritia.gateway.DeviceRegisterResponse
import org.evritia.gateway.HealthResponse
import org.evritia.gateway.MessageAckRequest
import org.evritia.gateway.MessageSyncItem
import org.evritia.gateway.SyncDownloadResponse
import org.evritia.gateway.SyncUploadRequest
import org.evritia.gateway.SyncUploadResponse

class GatewayStubServer(port: Int = 0) {
    private class Stored(val item: MessageSyncItem, val receivedAt: Long, var acknowledged: Boolean = false)

    private val gson = Gson()
    private val deviceByToken = HashMap<String, String>()
    private val messages = LinkedHashMap<String, Stored>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to give GatewaySyncRepository. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/v1/") { exchange ->
            val (code, reply) = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                400 to mapOf("status" to "bad_request", "detail" to e.toString())
            }
            val bytes = gson.toJson(reply).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val endpoint = exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/v1/")
        if (endpoint == "GET health/") return 200 to HealthResponse("ok", "stub-1", "in-memory")
        if (endpoint == "POST devices/register/") {
            val request = read(exchange, DeviceRegisterRequest::class.java)
            require(request.deviceId.isNotBlank()) { "device_id is required" }
            val token = deviceByToken.entries.firstOrNull { it.value == request.deviceId }?.key
                ?: UUID.randomUUID().toString().also { deviceByToken[it] = request.deviceId }
            return 201 to DeviceRegisterResponse("registered", token, request.deviceId)
        }
        val device = deviceByToken[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return 401 to mapOf("status" to "unauthorized")
        return when (endpoint) {
            "POST sync/upload/" -> {
                val items = read(exchange, SyncUploadRequest::class.java).messages
                val (duplicates, fresh) = items.partition { it.messageId in messages }
                val now = System.currentTimeMillis()
                fresh.forEach { messages[it.messageId] = Stored(it, now) }
                200 to SyncUploadResponse("ok", fresh.size, duplicates.size, fresh.map { it.messageId })
            }
            "GET sync/download/" -> {
                val since = exchange.requestURI.query.orEmpty().split("&")
                    .firstOrNull { it.startsWith("since=") }?.removePrefix("since=")?.toLong() ?: 0L
                val waiting = messages.values.filter {
                    it.item.recipientDeviceId == device && !it.acknowledged && it.receivedAt >= since
                }
                200 to SyncDownloadResponse("ok", waiting.map { it.item })
            }
            "POST messages/acknowledge/" -> {
                val stored = messages[read(exchange, MessageAckRequest::class.java).messageId]
                    ?.takeIf { it.item.recipientDeviceId == device }
                    ?: return 404 to mapOf("status" to "not_found")
                stored.acknowledged = true
                200 to mapOf("status" to "acknowledged")
            }
            else -> 404 to mapOf("status" to "not_found")
        }
    }

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T =
        gson.fromJson(exchange.requestBody.reader().readText(), type)
}

/** Starts the stand-in on 127.0.0.1 at the port given (8000 by default) until the process ends. */
fun main(args: Array<String>) {
    val server = GatewayStubServer(args.firstOrNull()?.toInt() ?: 8000).start()
    println("Gateway stand-in listening at ${server.url}")
}
