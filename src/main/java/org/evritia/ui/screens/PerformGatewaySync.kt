package org.evritia.ui.screens

import org.evritia.gateway.GatewaySyncRepository

// Body of the coroutine launched by the "Sync With Gateway Now" button.
internal suspend fun performGatewaySync(repository: GatewaySyncRepository) {
    // Suspends until the full sync returns, and any exception reaches the launching coroutine.
    repository.performFullSync()
}
