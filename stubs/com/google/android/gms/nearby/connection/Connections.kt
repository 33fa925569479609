// Stand-in for Google Nearby Connections (com.google.android.gms.nearby.connection), which no
// package registry here serves: the classes and members NearbyConnectionsTransport uses, over an
// in-memory medium inside one JVM. Advertisers and discoverers of one service id find each other;
// a connection request reaches both sides with the same verification digits; the link is made when
// both accept, or refused to both when one rejects; BYTES payloads travel over made links; a
// disconnect is told to the other side. Callbacks run on the main looper, as the real ones do.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

class Strategy private constructor(private val name: String) {
    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions private constructor(private val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(private val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ERROR = 13
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}

class ConnectionInfo(val endpointName: String, val authenticationDigits: String)

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

/**
 * Only BYTES payloads exist here, and none has an id. In Nearby Connections every Payload has
 * getId(), and FILE and STREAM types exist too.
 */
class Payload private constructor(val type: Int, private val bytes: ByteArray?) {
    fun asBytes(): ByteArray? = bytes

    object Type {
        const val BYTES = 1
    }

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(Type.BYTES, bytes)
    }
}

/**
 * Carries only a status, whereas the Nearby Connections class also gives the payload id and byte
 * counts.
 */
class PayloadTransferUpdate(val status: Int) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
    }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/** One device on the medium; every client in this JVM shares the medium below. */
class ConnectionsClient internal constructor() {

    private class Advertisement(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)
    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)
    private class Side(val lifecycle: ConnectionLifecycleCallback, var payloads: PayloadCallback? = null)
    private class Link(val digits: String) {
        val sides = HashMap<ConnectionsClient, Side>()
        var connected = false
    }

    private val endpointId: String
    private var advertisement: Advertisement? = null
    private var discovery: Discovery? = null
    private val links = HashMap<String, Link>()

    init {
        synchronized(medium) {
            var id: String
            do {
                id = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
            } while (medium.any { it.endpointId == id })
            endpointId = id
            medium += this
        }
    }

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions
    ): Task<Void> = synchronized(medium) {
        if (advertisement != null) return failure(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        advertisement = Advertisement(name, serviceId, callback)
        // Matching here goes by service id alone, and AdvertisingOptions and DiscoveryOptions are
        // never read. Nearby Connections pairs an advertiser with a discoverer only when both use
        // the same strategy.
        medium.filter { it !== this && it.discovery?.serviceId == serviceId }.forEach { other ->
            val found = other.discovery!!.callback
            post { found.onEndpointFound(endpointId, DiscoveredEndpointInfo(name)) }
        }
        success()
    }

    fun stopAdvertising() = synchronized(medium) {
        val ad = advertisement ?: return
        advertisement = null
        medium.filter { it.discovery?.serviceId == ad.serviceId }.forEach { other ->
            val lost = other.discovery!!.callback
            post { lost.onEndpointLost(endpointId) }
        }
    }

    fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions
    ): Task<Void> = synchronized(medium) {
        if (discovery != null) return failure(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        discovery = Discovery(serviceId, callback)
        medium.filter { it !== this && it.advertisement?.serviceId == serviceId }.forEach { other ->
            val info = DiscoveredEndpointInfo(other.advertisement!!.name)
            post { callback.onEndpointFound(other.endpointId, info) }
        }
        success()
    }

    fun stopDiscovery() = synchronized(medium) { discovery = null }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> =
        synchronized(medium) {
            val target = medium.find { it.endpointId == endpointId && it.advertisement != null }
                ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
            if (endpointId in links) return failure(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
            val targetCallback = target.advertisement!!.callback
            val link = Link(Random.nextInt(10000).toString().padStart(4, '0'))
            link.sides[this] = Side(callback)
            link.sides[target] = Side(targetCallback)
            links[endpointId] = link
            target.links[this.endpointId] = link
            val targetName = target.advertisement!!.name
            post { callback.onConnectionInitiated(endpointId, ConnectionInfo(targetName, link.digits)) }
            post { targetCallback.onConnectionInitiated(this.endpointId, ConnectionInfo(name, link.digits)) }
            success()
        }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> = synchronized(medium) {
        val link = links[endpointId] ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        link.sides.getValue(this).payloads = payloadCallback
        if (link.sides.values.all { it.payloads != null }) {
            link.connected = true
            resolve(link, ConnectionsStatusCodes.STATUS_OK)
        }
        success()
    }

    fun rejectConnection(endpointId: String): Task<Void> = synchronized(medium) {
        val link = unlink(endpointId) ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        resolve(link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)
        success()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> = sendPayload(listOf(endpointId), payload)

    fun sendPayload(endpointIds: List<String>, payload: Payload): Task<Void> = synchronized(medium) {
        val targets = endpointIds.map { id ->
            links[id]?.takeIf { it.connected } ?: return failure(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT)
        }
        targets.zip(endpointIds).forEach { (link, id) ->
            val receiver = link.sides.entries.first { it.key !== this }.value.payloads!!
            val sender = link.sides.getValue(this).payloads!!
            post { receiver.onPayloadReceived(this.endpointId, payload) }
            post { sender.onPayloadTransferUpdate(id, PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS)) }
        }
        success()
    }

    fun disconnectFromEndpoint(endpointId: String) = synchronized(medium) {
        val link = unlink(endpointId) ?: return
        val other = link.sides.entries.first { it.key !== this }.value.lifecycle
        if (link.connected) {
            post { other.onDisconnected(this.endpointId) }
        } else {
            post { other.onConnectionResult(this.endpointId, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_ERROR))) }
        }
    }

    /**
     * Drops links only. In Nearby Connections, stopAllEndpoints also stops advertising and
     * discovery, which stay on here.
     */
    fun stopAllEndpoints() = synchronized(medium) {
        links.keys.toList().forEach { disconnectFromEndpoint(it) }
    }

    /** Removes the link to [endpointId] from both ends. */
    private fun unlink(endpointId: String): Link? {
        val link = links.remove(endpointId) ?: return null
        link.sides.keys.filter { it !== this }.forEach { it.links.remove(this.endpointId) }
        return link
    }

    /** Tells each side of [link] the outcome, naming the other side's endpoint. */
    private fun resolve(link: Link, statusCode: Int) {
        link.sides.forEach { (client, side) ->
            val otherId = link.sides.keys.first { it !== client }.endpointId
            post { side.lifecycle.onConnectionResult(otherId, ConnectionResolution(Status(statusCode))) }
        }
    }

    private companion object {
        val medium = mutableListOf<ConnectionsClient>()
        fun post(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }

        fun success(): Task<Void> = Tasks.forResult(null)

        fun failure(statusCode: Int): Task<Void> = Tasks.forException(ApiException(Status(statusCode)))
    }
}
