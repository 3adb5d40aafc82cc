/*
 * Routes Ably SDK log output into Napier, prefixing every tag with "Ably - " (a null tag becomes
 * "Ably - null").
 */
package com.galsara.platform.realtime.internal.backend.ably

import io.ably.lib.util.Log
import io.github.aakira.napier.Napier

internal class AblyLogger: Log.LogHandler {
    override fun println(
        severity: Int,
        tag: String?,
        msg: String?,
        error: Throwable?
    ) {
        // A call carrying both an error and a message is always logged at error level, whatever
        // its severity. A call with a null message is dropped, even if it has an error.
        if (error != null && msg != null) {
            Napier.e(message = msg, throwable = error, tag = "Ably - $tag")
        } else if (msg != null) {
            log(severity, "Ably - $tag", msg)
        }
    }

    private fun log(severity: Int, tag: String, msg: String) {
        // Any severity outside the five known levels falls back to verbose.
        when (severity) {
            Log.VERBOSE -> Napier.v(message = msg, tag = tag)
            Log.DEBUG -> Napier.d(message = msg, tag = tag)
            Log.INFO -> Napier.i(message = msg, tag = tag)
            Log.WARN -> Napier.w(message = msg, tag = tag)
            Log.ERROR -> Napier.e(message = msg, tag = tag)
            else -> Napier.v(message = msg, tag = tag)
        }
    }
}
