package com.galsara.platform.realtime.config

/**
 * Controls the retry windows for automatic reconnection.
 *
 * @property disconnectedRetryTimeoutMs How long (ms) to retry after entering the DISCONNECTED state.
 * Defaults to 5 000.
 * @property suspendedRetryTimeoutMs How long (ms) to retry after entering the SUSPENDED state.
 * Defaults to 10 000.
 */
public data class RetryConfig(
    val disconnectedRetryTimeoutMs: Long = 5_000L,
    val suspendedRetryTimeoutMs: Long = 10_000L,
)
