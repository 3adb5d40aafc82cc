package com.galsara.platform.realtime.config

/**
 * Controls which log levels are emitted and whether logging is active at all.
 *
 * Levels are ordered from most to least verbose. Each level includes all levels above it.
 * For example, [WARN] will emit both [WARN] and [ERROR] messages but not [INFO] or below.
 *
 * [enabled] must be `true` for any messages to be logged. Defaults to `VERBOSE` — set [level]
 * explicitly to restrict output.
 *
 * ```kotlin
 * realtime {
 *     logging = LoggingConfig(
 *         enabled = true,
 *         level = LoggingConfig.LogLevel.VERBOSE, // default — logs all levels above
 *     )
 *
 *     ably {
 *         apiKey = BuildConfig.ABLY_API_KEY
 *         clientId = BuildConfig.ABLY_CLIENT_ID
 *     }
 * }
 * ```
 */
public data class LoggingConfig(
    val enabled: Boolean = false,
    val level: LogLevel = LogLevel.VERBOSE,
) {
    /**
     * Log severity levels in ascending order of importance.
     * Setting a level enables that level and all levels above it.
     */
    public enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }
}
