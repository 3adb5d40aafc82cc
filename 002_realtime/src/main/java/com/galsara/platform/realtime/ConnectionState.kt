package com.galsara.platform.realtime

/**
 * Domain-level connection state. Vendor-specific types never appear here.
 */
public sealed interface ConnectionState {
    public data object Disconnected : ConnectionState

    public data object Connecting : ConnectionState

    public data object Connected : ConnectionState

    /**
     * Carries the underlying error so callers can report or retry; other states carry no data.
     */
    public data class Failed(public val cause: Throwable) : ConnectionState
}
