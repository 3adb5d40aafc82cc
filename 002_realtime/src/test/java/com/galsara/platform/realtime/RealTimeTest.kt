/*
 * Exercises the RealTimeClient from realtime {} against a local Ably-protocol WebSocket server.
 * The server is started once per class on a free port and accepts only KEY. client() points Ably
 * at it without TLS, and awaitState waits up to 10 seconds for a matching connection state.
 * publish() holds messages back until a subscriber has attached. The tests cover the state
 * sequence, per-topic delivery, typed subscriptions that drop unparsable payloads, a refused key,
 * and the forwarding of Ably's log lines to Napier.
 */
package com.galsara.platform.realtime

import com.galsara.platform.realtime.config.LoggingConfig
import com.galsara.platform.realtime.extensions.subscribe
import com.galsara.stubs.ably.RealtimeServer
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RealTimeTest {

    private fun client(key: String = KEY, logging: LoggingConfig = LoggingConfig()) = realtime {
        ably {
            apiKey = key
            clientId = "test-client"
            realtimeHost = "127.0.0.1"
            port = server.port
            tls = false
        }
        this.logging = logging
    }

    /**
     * If no matching state arrives in time, withTimeout throws TimeoutCancellationException, which
     * fails the test.
     */
    private suspend fun RealTimeClient.awaitState(predicate: (ConnectionState) -> Boolean) =
        withTimeout(10_000) { connectionState.first(predicate) }

    /** Publishes once the client has attached to [topic]. */
    private suspend fun publish(topic: String, vararg messages: String) = withTimeout(10_000) {
        // The server returns how many connections are attached to the topic, so this polls every
        // 20 ms until the subscription has attached; anything published earlier would reach no
        // one. Only the first message waits, because the rest go to an already attached topic.
        while (server.publish(topic, messages.first()) == 0) delay(20)
        messages.drop(1).forEach { server.publish(topic, it) }
    }

    @Test
    fun `a block without ably is refused`() {
        // Without an ably block no transport is configured, and the builder refuses it.
        assertFailsWith<IllegalArgumentException> { realtime { } }
    }

    @Test
    fun `connect goes through Connecting to Connected and disconnect to Disconnected`() = runBlocking {
        val client = client()
        val states = CopyOnWriteArrayList<ConnectionState>()
        // Unconfined starts collecting at once on this thread, so the initial Disconnected is
        // recorded before connect() runs.
        val watcher = launch(Dispatchers.Unconfined) { client.connectionState.collect { states += it } }

        client.connect()
        client.awaitState { it is ConnectionState.Connected }
        // Comparing the exact list also checks that no state is repeated or skipped on the way up.
        assertEquals(listOf(ConnectionState.Disconnected, ConnectionState.Connecting, ConnectionState.Connected), states)

        client.disconnect()
        // This is read without waiting, so disconnect() must have set Disconnected by the time it
        // returns.
        assertEquals(ConnectionState.Disconnected, client.connectionState.value)
        watcher.cancel()
    }

    @Test
    fun `subscribe yields a topic's messages in order and none of another topic`() = runBlocking {
        val client = client()
        client.connect()
        // Both subscriptions start before anything is published; take() ends each flow at its
        // count so that await() can return.
        val news = async { withTimeout(10_000) { client.subscribe("news").take(2).toList() } }
        val sports = async { withTimeout(10_000) { client.subscribe("sports").take(1).toList() } }

        publish("news", "first")
        publish("sports", "goal")
        publish("news", "second")

        // news gets its two messages in publish order and nothing from sports.
        assertEquals(listOf("first", "second"), news.await())
        assertEquals(listOf("goal"), sports.await())
        client.disconnect()
    }

    @Test
    fun `a typed subscription drops what the deserializer maps to null`() = runBlocking {
        val client = client()
        client.connect()
        // The deserializer maps each payload to Int?; a null drops that message instead of ending
        // the flow, so take(2) collects the two valid numbers.
        val numbers = async { withTimeout(10_000) { client.subscribe("numbers") { it.toIntOrNull() }.take(2).toList() } }

        publish("numbers", "1", "not a number", "2")

        assertEquals(listOf(1, 2), numbers.await())
        client.disconnect()
    }

    @Test
    fun `a refused key fails with the service's reason`() = runBlocking {
        val client = client(key = "app.key:wrong")
        client.connect()
        val failed = client.awaitState { it is ConnectionState.Failed } as ConnectionState.Failed
        // The local server answers a wrong key with an error carrying "Invalid key", and the
        // client exposes that as the Failed state's cause.
        assertEquals("Invalid key", failed.cause.message)
    }

    @Test
    fun `Ably's log lines reach Napier at the configured level`() {
        // A refused key makes Ably log at every level up to ERROR.
        fun ablyLevels(logging: LoggingConfig): List<LogLevel> {
            val levels = CopyOnWriteArrayList<LogLevel>()
            val antilog = object : Antilog() {
                override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
                    // Only lines carrying the Ably tag prefix count, not other Napier output.
                    if (tag?.startsWith("Ably - ") == true) levels += priority
                }
            }
            // The antilog is installed for this one client, and takeLogarithm removes it again
            // after the client has failed.
            Napier.base(antilog)
            runBlocking {
                val client = client(key = "app.key:wrong", logging = logging)
                client.connect()
                client.awaitState { it is ConnectionState.Failed }
            }
            Napier.takeLogarithm(antilog)
            return levels
        }

        // Ably's level is global: from the strictest up, so a late line of an earlier client never
        // passes a stricter level than the one it was checked against.
        assertEquals(emptyList(), ablyLevels(LoggingConfig(enabled = false)))
        assertTrue(ablyLevels(LoggingConfig(enabled = true, level = LoggingConfig.LogLevel.WARN)).all { it >= LogLevel.WARNING })
        // VERBOSE lets every Ably level through, so at least one VERBOSE line is expected.
        assertTrue(LogLevel.VERBOSE in ablyLevels(LoggingConfig(enabled = true, level = LoggingConfig.LogLevel.VERBOSE)))
    }

    companion object {
        private const val KEY = "app.key:secret"
        private lateinit var server: RealtimeServer

        @JvmStatic
        @BeforeAll
        fun startServer() {
            // Port 0 takes a free port, which client() reads back through server.port.
            server = RealtimeServer.start(0, KEY)
        }

        @JvmStatic
        @AfterAll
        fun stopServer() = server.stop()
    }
}
