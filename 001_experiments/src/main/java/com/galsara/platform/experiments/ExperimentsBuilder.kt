package com.galsara.platform.experiments

import com.galsara.platform.experiments.growthbook.GrowthBookConfig
import com.galsara.platform.experiments.growthbook.GrowthBookProvider
import com.galsara.platform.experiments.provider.ExperimentProvider

/**
 * Builder for [Experiments]. Obtained via [Experiments.builder].
 * Configure an [ExperimentProvider] using [provider].
 */
public class ExperimentsBuilder {

    private var provider: ExperimentProvider? = null

    /**
     * Sets the [ExperimentProvider] to use.
     *
     * @param provider The provider implementation (e.g., GrowthBook).
     */
    public fun provider(provider: ExperimentProvider) {
        // Calling this again, or growthBook, replaces the earlier provider; the last call wins.
        this.provider = provider
    }

    /**
     * Convenience DSL for GrowthBook. Sets the provider to a [GrowthBookProvider]
     * configured with the given [block].
     */
    public fun growthBook(block: GrowthBookConfig.() -> Unit) {
        // The SDK is built and initialized here, immediately, not at build time.
        this.provider = GrowthBookProvider(block)
    }

    /**
     * Builds the [Experiments] instance.
     *
     * @throws IllegalArgumentException if no provider has been set.
     */
    internal fun build(): Experiments {
        // A missing provider fails fast with IllegalArgumentException instead of yielding an
        // Experiments that cannot resolve features.
        val resolvedProvider = provider
            ?: throw IllegalArgumentException(
                "An ExperimentProvider must be set via provider() before building Experiments."
            )
        return Experiments(resolvedProvider)
    }
}
