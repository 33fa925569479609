/*
 * Checks NearbyConnectionsTransport's own rules over the Nearby stub. Endpoint names split into
 * nickname and device id, and only requests the transport made itself are accepted without asking.
 * A connected endpoint that is lost and found again stays connected.
 */
package org.evritia

import android.content.ContextWrapper
import org.evritia.data.model.PeerConnectionState
import org.evritia.transport.NearbyConnectionsTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportRulesTest : AppTest() {

    @Test
    fun endpointNamesGiveNicknameAndDeviceId() {
        a.transport.startDiscovery()
        // Each ContextWrapper is a new Context, so the stub gives it its own client. The expected
        // set shows the empty nickname read as Nearby Peer and b|c cut to b.
        val others = listOf("" to "d42", "a" to "b|c").map { (nickname, deviceId) ->
            NearbyConnectionsTransport(ContextWrapper(app)).apply { startAdvertising(nickname, deviceId) }
        }
        await { a.transport.peersFlow.value.size == 2 }
        assertEquals(
            setOf("Nearby Peer" to "d42", "a" to "b"),
            a.transport.peersFlow.value.map { it.nickname to it.deviceId }.toSet()
        )
        others.forEach { it.stopAll() }
    }

    @Test
    fun onlyOurOwnRequestsAreAcceptedWithoutAsking() {
        startSession()
        val bob = phone("Bob")
        await { a.transport.peersFlow.value.any { it.nickname == "Bob" } }
        a.transport.requestConnection(a.transport.peersFlow.value.single())
        await { bob.transport.incomingRequestsFlow.value.isNotEmpty() }
        // The requester gets no request of its own to accept.
        assertTrue(a.transport.incomingRequestsFlow.value.isEmpty())
        assertEquals(a.identityManager.deviceId, bob.transport.incomingRequestsFlow.value.single().deviceId)
    }

    @Test
    fun lostAndFoundEndpointKeepsAConnectedPeer() {
        startSession()
        val bob = phone("Bob")
        link(a, bob, "Bob")
        // In the stub, stopping Bob's advertising tells discoverers onEndpointLost but leaves the
        // link, and the peer must stay CONNECTED through the loss and the find.
        bob.transport.stopAdvertising()
        idle()
        assertEquals(PeerConnectionState.CONNECTED, a.transport.peersFlow.value.single().connectionState)
        bob.transport.startAdvertising("Bob", bob.identityManager.deviceId)
        idle()
        assertEquals(PeerConnectionState.CONNECTED, a.transport.peersFlow.value.single().connectionState)
    }
}
