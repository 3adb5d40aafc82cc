package com.galsara.platform.examples

import com.galsara.platform.realtime.realtime
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Arguments: host, port, key, topic, a message count.
 * Prints each connection state and the topic's messages until the count is reached.
 */
fun main(args: Array<String>) = runBlocking {
    // All five arguments are required, or the destructuring throws.
    val (host, port, key, topic, count) = args
    Napier.base(DebugAntilog())

    val client = realtime {
        ably {
            apiKey = key
            clientId = "realtime-example"
            realtimeHost = host
            this.port = port.toInt()
            tls = false
        }
    }
    val states = launch { client.connectionState.collect { println("state: $it") } }

    client.connect()
    // This suspends until count messages arrive, then take ends the subscription.
    client.subscribe(topic).take(count.toInt()).collect { println("message on $topic: $it") }
    client.disconnect()

    println("final state: ${client.connectionState.value}")
    // runBlocking waits for its children, and collecting connectionState does not end by itself,
    // so main would not return without this cancel.
    states.cancel()
}
