/*
 * Click handler object that stores reqPeer into the shared selectedRequestPeer state when invoked,
 * marking that request as selected.
 */
package org.evritia.ui.screens

import androidx.compose.runtime.MutableState
import org.evritia.data.model.MeshPeer

internal class NearbyDevicesSelectRequestAction(
    private val reqPeer: MeshPeer,
    private val selectedRequestPeer: MutableState<MeshPeer?>,
) : () -> Unit {
    override fun invoke() {
        selectedRequestPeer.value = reqPeer
    }
}
