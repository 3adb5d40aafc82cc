/*
 * Adds a typed subscribe that turns each raw message into T with the given deserializer and drops
 * any message it maps to null.
 */
package com.galsara.platform.realtime.extensions

import com.galsara.platform.realtime.RealTimeClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

fun <T> RealTimeClient.subscribe(topic: String, deserializer: (String) -> T?): Flow<T> {
    return subscribe(topic)
        .mapNotNull { rawMessage ->
            deserializer(rawMessage)
        }
}
