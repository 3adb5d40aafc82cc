/*
 * Adapts the Ably realtime SDK to RealTimeBackend. A lazily built client is configured from the
 * Ably, retry and logging settings, with auto-connect off. Ably connection events are mapped onto
 * a StateFlow of ConnectionState, which connect and disconnect read so they can skip redundant
 * calls. subscribe wraps a channel listener in a callbackFlow that emits each message's data as
 * text.
 */
package com.galsara.platform.realtime.internal.backend.ably

import com.galsara.platform.realtime.ConnectionState
import com.galsara.platform.realtime.config.AblyConfig
import com.galsara.platform.realtime.config.LoggingConfig
import com.galsara.platform.realtime.config.RetryConfig
import com.galsara.platform.realtime.internal.backend.RealTimeBackend
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionState as AblyConnectionState
import io.ably.lib.types.ClientOptions
import io.ably.lib.util.Log
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

internal class AblyBackend(
    private val ablyConfig: AblyConfig,
    private val retryConfig: RetryConfig,
    private val loggingConfig: LoggingConfig,
) : RealTimeBackend {

    /**
     * Starts as Disconnected. It is written both by the Ably connection listener and directly by
     * disconnect().
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState = _connectionState.asStateFlow()

    /**
     * Built on first access, so a disconnect before any connect never creates it. The state
     * listener is attached during construction, so it sees every transition from the first connect
     * onward.
     */
    private val realtime: AblyRealtime by lazy {
        // When logging is disabled the level is NONE, whatever level is configured.
        val logLevel = if (!loggingConfig.enabled) Log.NONE else when (loggingConfig.level) {
            LoggingConfig.LogLevel.VERBOSE -> Log.VERBOSE
            LoggingConfig.LogLevel.DEBUG -> Log.DEBUG
            LoggingConfig.LogLevel.INFO -> Log.INFO
            LoggingConfig.LogLevel.WARN -> Log.WARN
            LoggingConfig.LogLevel.ERROR -> Log.ERROR
        }

        ClientOptions(ablyConfig.apiKey).apply {
            clientId = ablyConfig.clientId
            // With auto-connect off, the client stays idle until connect() calls
            // realtime.connect().
            autoConnect = false

            logHandler = AblyLogger()
            this.logLevel = logLevel

            disconnectedRetryTimeout = retryConfig.disconnectedRetryTimeoutMs
            suspendedRetryTimeout = retryConfig.suspendedRetryTimeoutMs
            echoMessages = ablyConfig.echoMessages
            realtimeHost = ablyConfig.realtimeHost
            port = ablyConfig.port
            tls = ablyConfig.tls
        }.let { AblyRealtime(it) }.also { listenToConnectionState(it) }
    }

    private fun listenToConnectionState(ably: AblyRealtime) {
        // Maps disconnected, closed, initialized and any unlisted state to Disconnected. Failed
        // and suspended become Failed, carrying the reason's message or a fallback text.
        ably.connection.on { stateChange ->
            _connectionState.value = when (stateChange.current) {
                AblyConnectionState.connected -> ConnectionState.Connected
                AblyConnectionState.connecting -> ConnectionState.Connecting
                AblyConnectionState.disconnected,
                AblyConnectionState.closed,
                AblyConnectionState.initialized -> ConnectionState.Disconnected

                AblyConnectionState.failed,
                AblyConnectionState.suspended -> ConnectionState.Failed(
                    Exception(stateChange.reason?.message ?: "Ably connection failed")
                )

                else -> ConnectionState.Disconnected
            }
        }
    }

    override suspend fun connect() = withContext(Dispatchers.IO) {
        // Only the Connected state short-circuits. While Connecting or Failed, realtime.connect()
        // is called again.
        if (connectionState.value is ConnectionState.Connected) return@withContext

        realtime.connect()
        // Nothing here waits for the Connected state. Callers learn of it through connectionState.
        Napier.i { "Ably >> Connecting to realtime" }
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        // Connected, Connecting and Failed all proceed to close the client.
        if (connectionState.value is ConnectionState.Disconnected) return@withContext

        realtime.close()
        // Set at once rather than waiting for Ably's closed event, which later maps to
        // Disconnected anyway.
        _connectionState.value = ConnectionState.Disconnected
    }

    override fun subscribe(topic: String): Flow<String> {
        // The UNLIMITED buffer below fuses with this callbackFlow's channel, so trySend is never
        // refused for lack of capacity. flowOn runs this block on the IO dispatcher.
        return callbackFlow {
            Napier.i { "Ably >> Subscribing to topic $topic" }

            val listener = Channel.MessageListener { message ->
                message ?: return@MessageListener

                // The payload is converted with toString, so non-string data arrives as its string
                // form.
                trySend(message.data.toString())
            }

            // Each collection adds its own listener to the topic's channel, so several collectors
            // of one topic each get every message.
            val channel = realtime.channels.get(topic)
            channel.subscribe(listener)

            // Suspends until the collector cancels, then removes only this collector's listener.
            awaitClose {
                channel.unsubscribe(listener)
            }
        }
            .buffer(kotlinx.coroutines.channels.Channel.UNLIMITED)
            .flowOn(Dispatchers.IO)
    }
}
