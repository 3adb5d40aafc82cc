package com.galsara.platform.realtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The entry point to a real-time channel. All operations are vendor-agnostic; the backend is
 * chosen in the [realtime] configuration block.
 */
public interface RealTimeClient {
    /** Opens the connection to the configured backend. */
    public suspend fun connect()

    /** Closes the connection to the configured backend. */
    public suspend fun disconnect()

    /** Subscribes to [topic] and returns its messages as a [Flow]. */
    public fun subscribe(topic: String): Flow<String>

    /**
     * A StateFlow always holds a current value, so new collectors see the latest state
     * immediately.
     */
    public val connectionState: StateFlow<ConnectionState>
}
