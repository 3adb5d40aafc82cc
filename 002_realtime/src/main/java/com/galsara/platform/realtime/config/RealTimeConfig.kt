package com.galsara.platform.realtime.config

/**
 * Top-level configuration for a [RealTimeClient]. Constructed via [Builder] or the [realtime] DSL.
 *
 * @property backend The active backend selection and its backend-specific options.
 * @property retry Retry windows for automatic reconnection. Defaults to [RetryConfig].
 * @property logging When set, enables SDK-internal logging at or above the given [LoggingConfig.level].
 * Defaults to [LoggingConfig] with logging disabled.
 */
public data class RealTimeConfig(
    val backend: BackendConfig,
    val retry: RetryConfig = RetryConfig(),
    val logging: LoggingConfig = LoggingConfig(),
) {
    public class Builder {
        /**
         * Nullable and private so build() can detect that no backend block was called.
         */
        private var backend: BackendConfig? = null
        public var retry: RetryConfig = RetryConfig()
        public var logging: LoggingConfig = LoggingConfig()

        /** Use the Ably backend with the given options. */
        public fun ably(block: AblyConfig.Builder.() -> Unit) {
            // Calling ably { } again replaces the previous backend rather than merging options.
            backend = AblyConfig.Builder().apply(block).build()
        }

        /**
         * Retry and logging fall back to defaults when unset; only the backend is required.
         */
        internal fun build(): RealTimeConfig = RealTimeConfig(
            backend = requireNotNull(backend) {
                "A backend must be configured. Call ably { } inside realtime { }."
            },
            retry = retry,
            logging = logging,
        )
    }
}
