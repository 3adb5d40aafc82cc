/*
 * Declares the transport contract the client delegates to: connect and disconnect, raw string
 * messages for each topic, and an observable connection state.
 */
package com.galsara.platform.realtime.internal.backend

import com.galsara.platform.realtime.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal interface RealTimeBackend {
    suspend fun connect()
    suspend fun disconnect()
    fun subscribe(topic: String): Flow<String>
    val connectionState: StateFlow<ConnectionState>
}
