package org.evritia.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.evritia.data.model.ConversationType
import org.evritia.data.repository.ConversationRepository
import org.evritia.data.repository.MessageRepository
import org.evritia.gateway.NetworkMonitor
import org.evritia.security.IdentityManager
import org.evritia.transport.MeshTransport
import org.evritia.ui.components.OfflineIndicatorBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    conversationRepository: ConversationRepository,
    messageRepository: MessageRepository,
    identityManager: IdentityManager,
    transport: MeshTransport,
    networkMonitor: NetworkMonitor,
    onNavigateToChat: (String, String, String, ConversationType) -> Unit,
    onNavigateToNearbyDevices: () -> Unit,
    onNavigateToChannels: () -> Unit,
    onNavigateToConnectivity: () -> Unit,
    onNavigateToPrivacySecurity: () -> Unit,
    onNavigateToShareApk: () -> Unit
) {
    val conversations by remember { conversationRepository.observeAllConversations() }.collectAsState(initial = emptyList())
    val online by networkMonitor.isInternetAvailable.collectAsState()
    val peers by transport.peersFlow.collectAsState()
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    // One list for the item content and the rows below, so both always agree.
    val shown = conversations
    val itemContent = ConversationItemContent(shown) { id, title, recipientId, type ->
        onNavigateToChat(id, title, recipientId ?: id, ConversationType.valueOf(type ?: ConversationType.DIRECT.name))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("EvriTia", fontWeight = FontWeight.Bold)
                        Text(identityManager.nickname, style = MaterialTheme.typography.labelSmall)
                    }
                },
                actions = {
                    IconButton(onClick = onNavigateToNearbyDevices) {
                        Icon(Icons.Default.Sensors, contentDescription = "Nearby Devices")
                    }
                    IconButton(onClick = onNavigateToChannels) {
                        Icon(Icons.Default.Tag, contentDescription = "Channels")
                    }
                    IconButton(onClick = onNavigateToConnectivity) {
                        Icon(Icons.Default.NetworkCheck, contentDescription = "Connectivity")
                    }
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Privacy & Security") },
                            onClick = { menuOpen = false; onNavigateToPrivacySecurity() }
                        )
                        DropdownMenuItem(
                            text = { Text("Share App") },
                            onClick = { menuOpen = false; onNavigateToShareApk() }
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OfflineIndicatorBar(online = online, peerCount = peers.count { it.isConnected })
            if (conversations.isEmpty()) {
                Text(
                    "No conversations yet. Connect to a nearby device or join a channel to start chatting.",
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            LazyColumn {
                items(shown.size, key = { shown[it].conversationId }) { index ->
                    // A row kept composed after its removal (while it holds focus) may outlive its list.
                    val conversation = shown.getOrNull(index) ?: return@items
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            with(itemContent) { invoke(index) }
                        }
                        IconButton(onClick = { scope.launch { messageRepository.deleteConversation(conversation.conversationId) } }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete ${conversation.title}")
                        }
                    }
                }
            }
        }
    }
}
