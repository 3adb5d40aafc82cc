package com.galsara.platform.realtime.config

/**
 * Ably-specific configuration. This type is part of the public API surface; Ably SDK types
 * are never exposed here.
 *
 * @property echoMessages Whether the publisher receives its own published messages. Defaults to
 * `false`.
 */
public data class AblyConfig(
    val apiKey: String,
    val clientId: String,
    val echoMessages: Boolean = false,
) : BackendConfig {
    /**
     * Fields start empty and build() does not validate them, so an omitted apiKey or clientId
     * reaches the backend as an empty string.
     */
    public class Builder {
        public var apiKey: String = ""
        public var clientId: String = ""
        public var echoMessages: Boolean = false

        /**
         * Internal so configs are only produced through RealTimeConfig.Builder.ably.
         */
        internal fun build(): AblyConfig = AblyConfig(
            apiKey = apiKey,
            clientId = clientId,
            echoMessages = echoMessages,
        )
    }
}
