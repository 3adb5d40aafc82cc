package com.galsara.platform.realtime

import com.galsara.platform.realtime.config.AblyConfig
import com.galsara.platform.realtime.config.RealTimeConfig
import com.galsara.platform.realtime.internal.DefaultRealTimeClient
import com.galsara.platform.realtime.internal.backend.ably.AblyBackend

/**
 * Configures and creates a [RealTimeClient] using a DSL block.
 *
 * Backend selection is evaluated by its presence: if `ably { }` is present, it uses Ably.
 *
 * ```kotlin
 * val client = realtime {
 *     ably {
 *         apiKey = "your-ably-api-key"
 *         clientId = "your-client-id"
 *     }
 * }
 * ```
 */
public fun realtime(block: RealTimeConfig.Builder.() -> Unit): RealTimeClient {
    // Throws IllegalArgumentException when the block never calls ably { }.
    val config = RealTimeConfig.Builder().apply(block).build()
    // Exhaustive over the sealed BackendConfig, so adding a backend type fails compilation here
    // until it is handled.
    return when (val backend = config.backend) {
        is AblyConfig ->
            DefaultRealTimeClient(
                AblyBackend(ablyConfig = backend, retryConfig = config.retry, loggingConfig = config.logging),
            )
    }
}
