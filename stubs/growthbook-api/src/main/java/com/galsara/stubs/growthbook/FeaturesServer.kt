// Stand-in for GrowthBook's features API: answers GET /api/features/<clientKey> on 127.0.0.1 with
// the contents of a features file for the one client key it was started with, 404 for any other.
package com.galsara.stubs.growthbook

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object FeaturesServer {
    /** Starts the server; port 0 takes a free port, which [HttpServer.getAddress] then tells. */
    fun start(port: Int, clientKey: String, featuresFile: File): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/features/") { exchange ->
                val known = exchange.requestMethod == "GET" &&
                    exchange.requestURI.path == "/api/features/$clientKey"
                val body = if (known) featuresFile.readBytes() else "{\"status\":404}".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (known) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    /** Arguments: port, client key, features file. */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args[0].toInt(), args[1], File(args[2]))
        println("GrowthBook features stand-in on http://127.0.0.1:${server.address.port}/api/features/${args[1]}")
    }
}
