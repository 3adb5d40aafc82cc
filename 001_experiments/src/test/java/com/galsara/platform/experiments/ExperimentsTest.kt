/*
 * Checks the Experiments facade against a local HTTP server that serves a features file for one
 * client key. Each test gets a fresh instance from experiments(), which points the GrowthBook
 * provider at that server and blocks until the first onFeatureRefresh. Assertions therefore run
 * only after features have loaded or the fetch has failed. The tracked and refreshes lists collect
 * the callbacks, and under JUnit's default per-method lifecycle each test starts with both empty.
 */
package com.galsara.platform.experiments

import com.galsara.platform.experiments.growthbook.GrowthBookProvider
import com.galsara.stubs.growthbook.FeaturesServer
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExperimentsTest {

    /**
     * Callbacks can fill these lists off the test thread, hence copy-on-write lists.
     */
    private val tracked = CopyOnWriteArrayList<String>()
    private val refreshes = CopyOnWriteArrayList<Pair<Boolean, Any?>>()

    private fun experiments(apiKey: String = KEY): Experiments {
        // Only the first refresh counts down; later refreshes still land in refreshes but no
        // longer affect the wait.
        val refreshed = CountDownLatch(1)
        val experiments = Experiments.builder {
            growthBook {
                this.apiKey = apiKey
                apiHost = "http://127.0.0.1:${server.address.port}"
                enableStickyBucketing = false
                trackingCallback { experimentKey, _ -> tracked += experimentKey }
                onFeatureRefresh { isRemote, error ->
                    refreshes += isRemote to error
                    refreshed.countDown()
                }
            }
        }
        // The 10-second bound makes an SDK that never reports a refresh fail the test instead of
        // hanging it.
        assertTrue(refreshed.await(10, TimeUnit.SECONDS), "onFeatureRefresh was not called")
        return experiments
    }

    @Test
    fun `a builder without a provider is refused`() {
        // An empty block configures no provider, and the builder rejects that with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Experiments.builder { } }
    }

    @Test
    fun `isFeatureEnabled follows the fetched flags`() {
        val experiments = experiments()
        // Exactly one refresh, remote and without an error, means the fetch from the local server
        // succeeded.
        assertEquals(listOf<Pair<Boolean, Any?>>(true to null), refreshes)
        assertTrue(experiments.isFeatureEnabled("new-checkout"))
        assertFalse(experiments.isFeatureEnabled("legacy-banner"))
        assertFalse(experiments.isFeatureEnabled("unknown"))
    }

    @Test
    fun `getFeatureValue returns the value or the default`() {
        val experiments = experiments()
        assertEquals("Hello", experiments.getFeatureValue("welcome-text", "default"))
        // max-items is read as Number and converted, since its runtime number type is not fixed;
        // asking with a Long default yields 25L.
        assertEquals(25, experiments.getFeatureValue<Number>("max-items", 0).toInt())
        assertEquals(25L, experiments.getFeatureValue("max-items", 0L))
        // The declared Int type asks for an Int from a string feature, and the mismatch yields the
        // default 0 instead of throwing.
        val welcomeCount: Int = experiments.getFeatureValue("welcome-text", 0)
        assertEquals(0, welcomeCount)
        assertEquals(true, experiments.getFeatureValue("new-checkout", false))
        assertEquals(true, experiments.getFeatureValue("legacy-banner", true))
        assertEquals("default", experiments.getFeatureValue("unknown", "default"))
        // Without a serializer, an object-valued feature is not returned as a Map, so the default
        // comes back.
        assertEquals(emptyMap(), experiments.getFeatureValue("limits", emptyMap<String, Int>()))
    }

    @Test
    fun `getFeatureValue decodes JSON with a serializer or falls back`() {
        val experiments = experiments()
        val serializer = MapSerializer(String.serializer(), Int.serializer())
        assertEquals(mapOf("daily" to 10, "monthly" to 300), experiments.getFeatureValue("limits", emptyMap(), serializer))
        assertEquals(mapOf("none" to 0), experiments.getFeatureValue("welcome-text", mapOf("none" to 0), serializer))
    }

    @Test
    fun `attributes drive targeting and experiment assignment until reset`() {
        val experiments = experiments()
        assertEquals("EUR 10", experiments.getFeatureValue("price-display", ""))

        experiments.setUserAttributes(mapOf("id" to "user-1", "country" to "US"))
        // Setting country to US changes the resolved value at once, with no refresh needed.
        assertEquals("USD 11", experiments.getFeatureValue("price-display", ""))
        // Once the user has an id, the experiment assigns one of the two variants, so either
        // colour is accepted; that assignment fires the tracking callback once.
        assertTrue(experiments.getFeatureValue("button-color", "") in setOf("red", "green"))
        assertEquals(listOf("button-color-test"), tracked)

        // reset() drops the attributes, so the targeted value and the experiment variant both give
        // way to the plain values.
        experiments.reset()
        assertEquals("EUR 10", experiments.getFeatureValue("price-display", ""))
        assertEquals("blue", experiments.getFeatureValue("button-color", ""))
    }

    @Test
    fun `a failed fetch is reported and features resolve to defaults`() {
        val refreshed = CountDownLatch(1)
        val experiments = Experiments.builder {
            // The unknown key makes the local server answer 404, which the network dispatcher
            // reports through its error path.
            provider(GrowthBookProvider {
                apiKey = "unknown-key"
                apiHost = "http://127.0.0.1:${server.address.port}"
                onFeatureRefresh { isRemote, error ->
                    refreshes += isRemote to error
                    refreshed.countDown()
                }
            })
        }
        assertTrue(refreshed.await(10, TimeUnit.SECONDS))
        // single() also asserts that the failed fetch produced exactly one refresh.
        val (isRemote, error) = refreshes.single()
        assertFalse(isRemote)
        assertNotNull(error)
        assertFalse(experiments.isFeatureEnabled("new-checkout"))
        assertEquals("default", experiments.getFeatureValue("welcome-text", "default"))
    }

    companion object {
        private const val KEY = "test-key"
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeAll
        fun startServer() {
            // Port 0 picks a free port, which experiments() reads back. The relative path only
            // resolves when the working directory is this module's folder.
            server = FeaturesServer.start(0, KEY, File("../stubs/growthbook-api/features.json"))
        }

        @JvmStatic
        @AfterAll
        fun stopServer() = server.stop(0)
    }
}
