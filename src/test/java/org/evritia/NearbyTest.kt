/*
 * Drives the Nearby Devices screen against other phones. It covers discovery and an outgoing
 * connection, and an incoming request that is rejected, then accepted after showing the
 * verification digits. It also covers disconnect and hiding, through the visibility switch or by
 * stopping the session. Each step is checked on the other phone through peerState, so both ends
 * must agree.
 */
package org.evritia

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evritia.data.model.PeerConnectionState
import org.evritia.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NearbyTest : AppTest() {

    private fun openNearbyAndStartSession() {
        startApp("Ana")
        compose.onNodeWithContentDescription("Nearby Devices").performClick()
        compose.onNodeWithContentDescription("Reboot Scan").performClick()
        // Stop Powering replacing Reboot Scan shows the session is running.
        compose.onNodeWithContentDescription("Stop Powering").assertExists()
    }

    /**
     * Null while no peer has that nickname, so an await on a state also waits for the peer to
     * appear.
     */
    private fun AppContainer.peerState(nickname: String) =
        transport.peersFlow.value.firstOrNull { it.nickname == nickname }?.connectionState

    @Test
    fun discoveredPeerConnectsAndMessageOpensItsChat() {
        openNearbyAndStartSession()
        val bob = phone("Bob")
        awaitText("Available nearby")
        compose.onNodeWithText("Bob").assertExists()

        compose.onNodeWithText("Connect").performClick()
        await { bob.transport.incomingRequestsFlow.value.isNotEmpty() }
        // Bob accepts from his side once the request has arrived; tapping Connect only sent it.
        bob.transport.acceptConnection(bob.transport.incomingRequestsFlow.value.single().endpointId)
        awaitText("Connected (Direct P2P Link)")
        assertEquals(PeerConnectionState.CONNECTED, bob.peerState("Ana"))

        compose.onNodeWithContentDescription("Message Peer").performClick()
        compose.onNodeWithText("Message").performTextInput("hello Bob")
        compose.onNodeWithContentDescription("Send").performClick()
        val dm = "dm_" + a.identityManager.deviceId
        await { runBlocking { bob.messageRepository.observeMessages(dm).first() }.map { it.content } == listOf("hello Bob") }
        awaitText("Delivered")
    }

    @Test
    fun incomingRequestShowsBannerDialogAndDigits() {
        openNearbyAndStartSession()
        val bob = phone("Bob")
        await { bob.peerState("Ana") == PeerConnectionState.DISCOVERED }

        // Bob is the one requesting, so the banner and dialog are checked on the receiving screen.
        // single() holds because Bob sees one peer.
        bob.transport.requestConnection(bob.transport.peersFlow.value.single())
        awaitText("Connection request from 'Bob'")
        compose.onNodeWithText("Reject").performClick()
        // After the reject, the same peer is requested again below.
        await { bob.peerState("Ana") == PeerConnectionState.REJECTED }

        bob.transport.requestConnection(bob.transport.peersFlow.value.single())
        // The digits exist only once the request is initiated, and both screens must show the same
        // ones.
        await { bob.transport.peersFlow.value.single().authenticationToken != null }
        val digits = bob.transport.peersFlow.value.single().authenticationToken!!
        awaitText("Verification digits: $digits")
        compose.onNodeWithText("Connection request from 'Bob'").performClick()
        // Matching inside isDialog() keeps the banner text behind the dialog from matching
        // instead.
        compose.onNode(hasText(digits) and hasAnyAncestor(isDialog())).assertExists()
        compose.onNode(hasText("Accept") and hasAnyAncestor(isDialog())).performClick()
        awaitText("Connected (Direct P2P Link)")
        await { bob.peerState("Ana") == PeerConnectionState.CONNECTED }

        compose.onNodeWithContentDescription("Disconnect").performClick()
        await { bob.peerState("Ana") == PeerConnectionState.DISCONNECTED }
    }

    @Test
    fun visibilityAndSessionStopHideThisPhone() {
        openNearbyAndStartSession()
        val bob = phone("Bob")
        await { bob.peerState("Ana") == PeerConnectionState.DISCOVERED }

        compose.onNodeWithText("Appear to other devices nearby").performClick()
        // Turning visibility off makes Bob lose this phone and is saved in identityManager.
        await { bob.peerState("Ana") == PeerConnectionState.DISCONNECTED }
        assertFalse(a.identityManager.isNearbyVisible())

        compose.onNodeWithText("Appear to other devices nearby").performClick()
        await { bob.peerState("Ana") == PeerConnectionState.DISCOVERED }

        // Stopping the session hides this phone too.
        compose.onNodeWithContentDescription("Stop Powering").performClick()
        compose.onNodeWithContentDescription("Reboot Scan").assertExists()
        await { bob.peerState("Ana") == PeerConnectionState.DISCONNECTED }
    }
}
