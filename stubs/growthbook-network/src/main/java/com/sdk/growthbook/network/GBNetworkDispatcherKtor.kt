// Stand-in for GBNetworkDispatcherKtor from io.growthbook.sdk:NetworkDispatcherKtor, which the
// registry here does not serve: GET requests over the JDK's HttpClient; POST (remote evaluation)
// and SSE (auto-refresh) are not supported and report that through their error paths.
package com.sdk.growthbook.network

import com.sdk.growthbook.utils.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class GBNetworkDispatcherKtor : NetworkDispatcher {

    private val client = HttpClient.newHttpClient()
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun consumeGETRequest(
        request: String,
        onSuccess: (String) -> Unit,
        onError: (Throwable) -> Unit,
    ): Job = scope.launch {
        val body = try {
            val response = client.send(
                HttpRequest.newBuilder(URI.create(request)).GET().build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            if (response.statusCode() !in 200..299) {
                throw IllegalStateException("GET $request answered ${response.statusCode()}")
            }
            response.body()
        } catch (e: Exception) {
            onError(e)
            return@launch
        }
        onSuccess(body)
    }

    /**
     * This emits a single error, whereas GrowthBook's Ktor dispatcher keeps a server-sent-events
     * stream open, so feature auto-refresh never delivers updates.
     */
    override fun consumeSSEConnection(url: String): Flow<Resource<String>> =
        flowOf(Resource.Error(UnsupportedOperationException("SSE is not supported by this stand-in")))

    override fun consumePOSTRequest(
        url: String,
        bodyParams: Map<String, Any>,
        onSuccess: (response: String) -> Unit,
        onError: (Throwable) -> Unit,
    ) = onError(UnsupportedOperationException("POST is not supported by this stand-in"))
}
