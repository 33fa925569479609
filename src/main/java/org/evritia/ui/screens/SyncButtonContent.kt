/*
 * Fills a button row that swaps between a spinner with "Synchronizing..." and a sync icon with
 * "Sync With Gateway Now", depending on an observed syncing flag.
 */
package org.evritia.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SyncButtonContent(
    private val isSyncing: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading isSyncing.value recomposes this content whenever syncing starts or stops. Both
        // branches use an 18dp leading graphic and an 8dp gap, so the label starts in the same
        // place.
        if (isSyncing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("Synchronizing...")
        } else {
            // The icon has a null description because the Text that follows already labels the
            // button for screen readers.
            Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Sync With Gateway Now")
        }
    }
}
