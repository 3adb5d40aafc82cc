/*
 * Builds the GrowthBook-backed provider. It applies the block to a fresh GrowthBookConfig, then
 * passes the key, host, empty attributes and a Ktor dispatcher to GBSDKBuilder. Sticky bucketing
 * and a refresh handler are added as configured, and the SDK is initialized and wrapped.
 */
package com.galsara.platform.experiments.growthbook

import com.sdk.growthbook.GBSDKBuilder
import com.sdk.growthbook.network.GBNetworkDispatcherKtor
import com.galsara.platform.experiments.provider.ExperimentProvider
import kotlinx.coroutines.GlobalScope

/**
 * Creates a [GrowthBookProvider] initialized with the given configuration [block].
 *
 * ```kotlin
 * val provider = GrowthBookProvider {
 *     apiKey = "<api_key>"
 *     apiHost = "<api_host>"
 *     trackingCallback { experimentKey, variantKey -> }
 *     onFeatureRefresh { isRemote, error -> }
 * }
 * ```
 */

public fun GrowthBookProvider(block: GrowthBookConfig.() -> Unit): ExperimentProvider {
    val config = GrowthBookConfig().apply(block)

    // The tracking lambda reads trackingCallbackFn at each event and forwards only the experiment
    // key and result value.
    val builder = GBSDKBuilder(
        apiKey = config.apiKey,
        apiHost = config.apiHost,
        attributes = emptyMap(),
        trackingCallback = { experiment, result ->
            config.trackingCallbackFn?.invoke(experiment.key, result.value)
        },
        networkDispatcher = GBNetworkDispatcherKtor(),
    )

    // The flag defaults to true, so sticky bucketing is on unless disabled in the block.
    if (config.enableStickyBucketing) {
        builder.setStickyBucketService(GlobalScope)
    }

    // A handler is registered only if one was set. The SDK's isRefreshed flag arrives as the
    // handler's isRemote argument.
    config.onFeatureRefreshFn?.let { handler ->
        builder.setRefreshHandler { isRefreshed, error ->
            handler(isRefreshed, error)
        }
    }

    // This step runs after every builder setting is applied.
    val growthBookSDK = builder.initialize()
    return GrowthBookExperimentProvider(growthBookSDK)
}
