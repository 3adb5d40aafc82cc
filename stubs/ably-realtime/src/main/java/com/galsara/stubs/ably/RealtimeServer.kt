// Stand-in for Ably's realtime service: a WebSocket server on 127.0.0.1 that accepts the one key
// it was started with, answers connect, attach, detach and close, and delivers published messages
// to the connections attached to their channel.
package com.galsara.stubs.ably

import com.google.gson.JsonObject
import io.ably.lib.types.ErrorInfo
import io.ably.lib.types.Message
import io.ably.lib.types.ProtocolMessage
import io.ably.lib.types.ProtocolMessage.Action
import io.ably.lib.types.ProtocolSerializer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

class RealtimeServer(port: Int, private val key: String) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val serial = AtomicLong()
    private val started = CountDownLatch(1)

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val params = URI(handshake.resourceDescriptor).rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        if (params["key"] != key) {
            send(conn, ProtocolMessage(Action.error).apply { error = ErrorInfo("Invalid key", 401, 40101) })
            conn.close()
            return
        }
        channels[conn] = ConcurrentHashMap.newKeySet()
        val connectionId = "connection-${serial.incrementAndGet()}"
        conn.send(JsonObject().apply {
            addProperty("action", Action.connected.value)
            addProperty("connectionId", connectionId)
            add("connectionDetails", JsonObject().apply {
                addProperty("connectionKey", "$connectionId-key")
                addProperty("clientId", params["clientId"])
                addProperty("maxIdleInterval", 0)
                addProperty("connectionStateTtl", 120000)
            })
        }.toString())
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        val received = ProtocolSerializer.readMsgpack(bytes)
        // Client actions other than attach, detach and close are ignored, including messages the
        // client publishes. Ably's service relays and acknowledges those, so here only publish()
        // delivers messages.
        when (received.action) {
            Action.attach -> {
                send(conn, ProtocolMessage(Action.attached, received.channel))
                channels[conn]?.add(received.channel)
            }
            Action.detach -> {
                channels[conn]?.remove(received.channel)
                send(conn, ProtocolMessage(Action.detached, received.channel))
            }
            Action.close -> {
                send(conn, ProtocolMessage(Action.closed))
                conn.close()
            }
            else -> Unit
        }
    }

    /**
     * Text frames go unanswered, unlike Ably, which also accepts JSON protocol messages; only
     * MessagePack binary frames get replies here.
     */
    override fun onMessage(conn: WebSocket, message: String) = Unit

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        channels.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() = started.countDown()

    /** Delivers [data] as a MESSAGE to every connection attached to [channel]; returns how many. */
    fun publish(channel: String, data: String): Int =
        channels.filterValues { channel in it }.keys.onEach { conn ->
            send(conn, ProtocolMessage(Action.message, channel).apply {
                id = "message-${serial.incrementAndGet()}"
                connectionId = "publisher"
                timestamp = System.currentTimeMillis()
                messages = arrayOf(Message(null, data))
            })
        }.size

    private fun send(conn: WebSocket, message: ProtocolMessage) =
        conn.send(String(ProtocolSerializer.writeJSON(message), Charsets.UTF_8))

    companion object {
        /** Starts a server and waits until it listens; port 0 takes a free port, which [getPort] then tells. */
        fun start(port: Int, key: String): RealtimeServer =
            RealtimeServer(port, key).apply { start(); started.await() }

        /** Arguments: port, key. Each line `channel text` on standard input is published. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args[0].toInt(), args[1])
            println("Ably realtime stand-in on ws://127.0.0.1:${server.port}; type lines `channel text`")
            generateSequence(::readLine).filter { ' ' in it }.forEach {
                server.publish(it.substringBefore(' '), it.substringAfter(' '))
            }
        }
    }
}
