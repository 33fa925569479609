/*
 * Shows a modal prompt for accepting or rejecting an incoming mesh connection from a peer. It
 * displays the peer's nickname, a shortened device ID and, when one is present, a verification
 * code to compare with the other device. Every user action reports back through one of two
 * callbacks, each given the peer's endpointId. The dialog keeps no state of its own, so the caller
 * must stop composing it once a callback fires, or it stays on screen.
 */
package org.evritia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evritia.data.model.MeshPeer
import org.evritia.ui.theme.meshBluePrimary

@Composable
fun ConnectionRequestDialog(
    peer: MeshPeer,
    onAccept: (String) -> Unit,
    onReject: (String) -> Unit
) {
    // Tapping outside the dialog or pressing back goes through onDismissRequest, which is handled
    // as a rejection of the same endpoint rather than a silent close.
    AlertDialog(
        onDismissRequest = { onReject(peer.endpointId) },
        icon = {
            Icon(imageVector = Icons.Default.Lock, contentDescription = null)
        },
        title = {
            Text(text = "Incoming Connection")
        },
        text = {
            Column {
                Text(
                    text = "A nearby device wants to establish an encrypted mesh connection with your phone:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                
                // Materials/Background like Card inside dialog
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(12.dp)
                ) {
                    Column {
                        Text(
                            text = "Nickname: ${peer.nickname}",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // take(12) keeps at most the first 12 characters, and "..." is always
                        // appended. An 8-character ID therefore shows in full but still ends with
                        // an ellipsis, while a 40-character ID shows only its first 12.
                        Text(
                            text = "Device ID: ${peer.deviceId.take(12)}...",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        
                        // The verification block appears only when the token is non-null and
                        // contains a non-whitespace character. The contract of isNullOrBlank also
                        // smart-casts the token to a non-null String for the Text further down.
                        if (!peer.authenticationToken.isNullOrBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Verification Code:",
                                style = MaterialTheme.typography.labelSmall
                            )
                            // A monospace font gives every digit the same width, so the code lines
                            // up character by character when the user compares it with the peer's
                            // screen.
                            Text(
                                text = peer.authenticationToken,
                                color = meshBluePrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(
                                text = "Confirm these digits match the code on the peer's screen.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onAccept(peer.endpointId) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = meshBluePrimary
                )
            ) {
                Text("Accept")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = { onReject(peer.endpointId) }) {
                Text("Reject")
            }
        }
    )
}
