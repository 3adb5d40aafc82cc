/*
 * Implements RealTimeClient by handing every member straight to the injected backend, with no
 * state of its own. Connection state, connecting and topic streams therefore behave exactly as the
 * backend defines them.
 */
package com.galsara.platform.realtime.internal

import com.galsara.platform.realtime.RealTimeClient
import com.galsara.platform.realtime.internal.backend.RealTimeBackend
import kotlinx.coroutines.flow.Flow

internal class DefaultRealTimeClient(
    private val backend: RealTimeBackend
) : RealTimeClient {

    override val connectionState = backend.connectionState

    override suspend fun connect() = backend.connect()

    override suspend fun disconnect() = backend.disconnect()

    override fun subscribe(topic: String): Flow<String> = backend.subscribe(topic)
}
