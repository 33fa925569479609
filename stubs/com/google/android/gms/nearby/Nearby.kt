// Stand-in for Google Nearby Connections' entry point (com.google.android.gms.nearby.Nearby), which
// no package registry here serves. It hands out clients of the in-memory medium in
// connection/Connections.kt: one client per Context, so two Contexts are two "phones".
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.util.WeakHashMap

object Nearby {
    private val clients = WeakHashMap<Context, ConnectionsClient>()

    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient =
        synchronized(clients) { clients.getOrPut(context) { ConnectionsClient() } }
}
