/*
 * Builds the app's Compose navigation graph, choosing the first screen by whether the identity
 * manager reports a configured profile and wiring each screen's callbacks to route changes.
 * Screens receive the dependencies they use from the AppContainer rather than creating them.
 * Onboarding runs welcome, then profile_setup, then home, and each step drops the previous screen
 * from the back stack. Home opens the other screens, which return through popBackStack. Home,
 * nearby devices and channels all lead to one chat route whose path carries a conversation id, an
 * encoded title, a recipient id and a conversation type name.
 */
package org.evritia.ui.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.evritia.data.model.ConversationType
import org.evritia.di.AppContainer
import org.evritia.ui.screens.ChannelsScreen
import org.evritia.ui.screens.ChatScreen
import org.evritia.ui.screens.ConnectivityScreen
import org.evritia.ui.screens.HomeScreen
import org.evritia.ui.screens.NearbyDevicesScreen
import org.evritia.ui.screens.PrivacySecurityScreen
import org.evritia.ui.screens.ProfileSetupScreen
import org.evritia.ui.screens.ShareApkScreen
import org.evritia.ui.screens.WelcomeScreen

/**
 * Central navigation host for EvriTia.
 * Organizes the Jetpack Compose navigation routes.
 */
@Composable
fun MeshNavHost(
    navController: NavHostController,
    container: AppContainer,
    modifier: Modifier = Modifier
) {
    // A user who has set up a profile starts on home and never sees the onboarding screens; anyone
    // else starts on welcome.
    val startDestination =
        if (container.identityManager.isProfileConfigured()) "home" else "welcome"

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        composable("welcome") {
            WelcomeScreen(
                onNavigateToProfile = {
                    navController.navigate("profile_setup") {
                        // Inclusive pop takes welcome off the stack, so pressing back on profile
                        // setup does not return to it.
                        popUpTo("welcome") { inclusive = true }
                    }
                }
            )
        }

        composable("profile_setup") {
            ProfileSetupScreen(
                identityManager = container.identityManager,
                deviceRepository = container.deviceRepository,
                onNavigateToHome = {
                    navController.navigate("home") {
                        // Removing profile_setup means back from home cannot reopen the setup form
                        // after the profile is saved.
                        popUpTo("profile_setup") { inclusive = true }
                    }
                }
            )
        }

        composable("home") {
            // The chat callback sends type.name, which the chat route turns back into the enum
            // with valueOf.
            HomeScreen(
                conversationRepository = container.conversationRepository,
                messageRepository = container.messageRepository,
                identityManager = container.identityManager,
                transport = container.transport,
                networkMonitor = container.networkMonitor,
                onNavigateToChat = { convId, title, recipientId, type ->
                    val safeTitle = Uri.encode(title)
                    navController.navigate("chat/$convId/$safeTitle/$recipientId/${type.name}")
                },
                onNavigateToNearbyDevices = {
                    navController.navigate("nearby_devices")
                },
                onNavigateToChannels = {
                    navController.navigate("channels")
                },
                onNavigateToConnectivity = {
                    navController.navigate("connectivity")
                },
                onNavigateToPrivacySecurity = {
                    navController.navigate("privacy")
                },
                onNavigateToShareApk = {
                    navController.navigate("share_apk")
                }
            )
        }

        composable("nearby_devices") {
            // The direct chat id is the device id with a dm_ prefix, so device "A1" with nickname
            // "Bo" navigates to "chat/dm_A1/Bo/A1/DIRECT".
            NearbyDevicesScreen(
                transport = container.transport,
                identityManager = container.identityManager,
                onNavigateBack = {
                    navController.popBackStack()
                },
                onNavigateToChat = { recipientDeviceId, recipientNickname ->
                    // Conversation ID for direct peer chats
                    val convId = "dm_${recipientDeviceId}"
                    val safeTitle = Uri.encode(recipientNickname)
                    navController.navigate("chat/$convId/$safeTitle/$recipientDeviceId/DIRECT")
                }
            )
        }

        // All four arguments are plain strings taken from path segments, so callers must give
        // every segment in this order.
        composable(
            route = "chat/{conversationId}/{title}/{recipientDeviceId}/{conversationType}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("recipientDeviceId") { type = NavType.StringType },
                navArgument("conversationType") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId") ?: ""
            // Callers pass the title through Uri.encode so a "/" in a name cannot split the route,
            // e.g. "Team/Ops" becomes "Team%2FOps"; navigation decodes it back to the shown text.
            val title = backStackEntry.arguments?.getString("title") ?: "Chat"
            // A missing argument becomes an empty string rather than null, so ChatScreen always
            // gets non-null ids.
            val recipientDeviceId = backStackEntry.arguments?.getString("recipientDeviceId") ?: ""
            // With no type in the route, the conversation is treated as direct.
            val typeStr = backStackEntry.arguments?.getString("conversationType") ?: "DIRECT"
            // valueOf throws for a name that matches no constant, so a value like "FOO" falls back
            // to DIRECT instead of crashing the screen.
            val type = try {
                ConversationType.valueOf(typeStr)
            } catch (e: Exception) {
                ConversationType.DIRECT
            }

            // The back callback pops to whichever screen opened the chat, whether home, nearby
            // devices or channels.
            ChatScreen(
                conversationId = conversationId,
                title = title,
                recipientDeviceId = recipientDeviceId,
                conversationType = type,
                messageRepository = container.messageRepository,
                deviceRepository = container.deviceRepository,
                transport = container.transport,
                onNavigateBack = {
                    navController.popBackStack()
                }
            )
        }

        composable("channels") {
            // Opening a channel passes its id as both the conversation id and the recipient id,
            // with the type fixed to COMMUNITY_CHANNEL.
            ChannelsScreen(
                conversationRepository = container.conversationRepository,
                onNavigateBack = {
                    navController.popBackStack()
                },
                onOpenChannel = { channelId, channelTitle ->
                    val safeTitle = Uri.encode(channelTitle)
                    navController.navigate("chat/$channelId/$safeTitle/$channelId/COMMUNITY_CHANNEL")
                }
            )
        }

        composable("connectivity") {
            // This screen receives the gateway sync repository, which no other route in this graph
            // is given.
            ConnectivityScreen(
                transport = container.transport,
                networkMonitor = container.networkMonitor,
                gatewaySyncRepository = container.gatewaySyncRepository,
                messageRepository = container.messageRepository,
                identityManager = container.identityManager,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("privacy") {
            // Back here pops the stack, returning to home, the only screen in this graph that
            // navigates to privacy.
            PrivacySecurityScreen(
                identityManager = container.identityManager,
                deviceRepository = container.deviceRepository,
                messageRepository = container.messageRepository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("share_apk") {
            // This screen receives no dependencies from the container, only a callback that pops
            // back to the previous screen.
            ShareApkScreen(
                onNavigateBack = { navController.popBackStack() }
            )
        }
    }
}
