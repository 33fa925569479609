package org.evritia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import org.evritia.ui.navigation.MeshNavHost
import org.evritia.ui.theme.EvriTiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as EvriTiaApp).container
        // Nothing else creates these, and each starts its background work when created: relaying
        // for others, receiving, and gateway sync when internet comes or every 10 seconds.
        container.relayEngine
        container.messageRepository
        container.gatewaySyncRepository
        setContent {
            EvriTiaTheme {
                MeshNavHost(navController = rememberNavController(), container = container)
            }
        }
    }
}
