/*
 * Loads features from the given host and key, then waits up to 10 seconds for the first refresh.
 * It prints one feature's enabled flag and value three times: with no attributes, with the
 * attributes from the arguments, and after reset() clears them. The tracking and refresh callbacks
 * print as they fire.
 */
package com.galsara.platform.examples

import com.galsara.platform.experiments.Experiments
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Arguments: apiHost, apiKey, a feature key, then optional `name=value` attributes.
 * Prints the feature before the attributes, after setUserAttributes and after reset().
 */
fun main(args: Array<String>) {
    // Fewer than three arguments throw ArrayIndexOutOfBoundsException here.
    val (apiHost, apiKey, key) = args
    // "a=b=c" gives key a and value b=c, and an argument without '=' becomes both key and value.
    val attributes = args.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }
    val refreshed = CountDownLatch(1)

    val experiments = Experiments.builder {
        growthBook {
            this.apiKey = apiKey
            this.apiHost = apiHost
            trackingCallback { experimentKey, variantKey -> println("tracking: $experimentKey -> $variantKey") }
            onFeatureRefresh { isRemote, error ->
                println("refresh: isRemote=$isRemote error=$error")
                refreshed.countDown()
            }
        }
    }
    // The await result is ignored, so after a timeout the output shows unloaded features.
    refreshed.await(10, TimeUnit.SECONDS)

    fun show(step: String) = println(
        "$step: isFeatureEnabled($key)=${experiments.isFeatureEnabled(key)} " +
            "getFeatureValue($key)=${experiments.getFeatureValue<Any?>(key, null)}"
    )
    show("before attributes")
    experiments.setUserAttributes(attributes)
    show("after setUserAttributes($attributes)")
    experiments.reset()
    show("after reset")
}
