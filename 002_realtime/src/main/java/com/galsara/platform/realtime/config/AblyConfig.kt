package com.galsara.platform.realtime.config

/**
 * Ably-specific configuration. This type is part of the public API surface; Ably SDK types
 * are never exposed here.
 *
 * @property echoMessages Whether the publisher receives its own published messages. Defaults to
 * `false`.
 * @property realtimeHost The realtime host to connect to; `null` keeps Ably's own hosts.
 * @property port The port for non-TLS connections; `0` keeps the default.
 * @property tls Whether the connection uses TLS. Defaults to `true`.
 */
public data class AblyConfig(
    val apiKey: String,
    val clientId: String,
    val echoMessages: Boolean = false,
    val realtimeHost: String? = null,
    val port: Int = 0,
    val tls: Boolean = true,
) : BackendConfig {
    /**
     * Fields start empty and build() does not validate them, so an omitted apiKey or clientId
     * reaches the backend as an empty string.
     */
    public class Builder {
        public var apiKey: String = ""
        public var clientId: String = ""
        public var echoMessages: Boolean = false
        public var realtimeHost: String? = null
        public var port: Int = 0
        public var tls: Boolean = true

        /**
         * Internal so configs are only produced through RealTimeConfig.Builder.ably.
         */
        internal fun build(): AblyConfig = AblyConfig(
            apiKey = apiKey,
            clientId = clientId,
            echoMessages = echoMessages,
            realtimeHost = realtimeHost,
            port = port,
            tls = tls,
        )
    }
}
