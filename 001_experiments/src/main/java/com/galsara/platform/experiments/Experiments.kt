package com.galsara.platform.experiments

import com.galsara.platform.experiments.provider.ExperimentProvider
import kotlinx.serialization.KSerializer

/**
 * Entry point to the Vel Platform Experimentation Module.
 *
 * Use [Experiments.builder] to construct an instance with your provider configuration.
 *
 * ```kotlin
 * val experiments = Experiments.builder {
 *     provider(
 *         GrowthBookProvider {
 *             apiKey = "<api_key>"
 *             apiHost = "<api_host>"
 *             enableStickyBucketing = true
 *             trackingCallback { experimentKey, variationKey -> analytics.track(experimentKey, variationKey) }
 *             onFeatureRefresh { isRemote, error -> }
 *         }
 *     )
 * }
 * ```
 */
public class Experiments(
    private val provider: ExperimentProvider
) {

    /**
     * Returns `true` if [key] is enabled, `false` otherwise.
     */
    public fun isFeatureEnabled(key: String): Boolean =
        provider.isFeatureEnabled(key)

    /**
     * Returns the value for [key], or [defaultValue] if the provider cannot
     * resolve [T] from the feature value. For complex types use the [KSerializer] overload.
     */
    public fun <T> getFeatureValue(key: String, defaultValue: T): T =
        provider.getFeatureValue(key, defaultValue)

    /**
     * Returns the value deserialized from the feature into [T] via [serializer],
     * or [defaultValue] if the feature cannot be resolved.
     */
    public fun <T> getFeatureValue(key: String, defaultValue: T, serializer: KSerializer<T>): T =
        provider.getFeatureValue(key, defaultValue, serializer)

    /**
     * Sets user-level attributes used to assign users to experiment variants.
     */
    public fun setUserAttributes(attributes: Map<String, Any>) {
        // The map replaces the attributes previously set rather than merging with them.
        provider.setUserAttributes(attributes)
    }

    /**
     * Resets the user, allowing the assignment of new experiment groups.
     */
    public fun reset() {
        // After this, assignment depends only on attributes set later.
        provider.reset()
    }

    /**
     * builder is the only public way to combine a builder and build, since build is internal.
     */
    public companion object {
        /**
         * Creates an [Experiments] instance using the provided [block] to configure it.
         *
         * @param block A lambda with [ExperimentsBuilder] as its receiver.
         * @return A configured [Experiments] instance.
         */
        public fun builder(block: ExperimentsBuilder.() -> Unit): Experiments {
            // The block runs before build, so a block that never sets a provider makes build
            // throw.
            return with(ExperimentsBuilder()) {
                block()
                build()
            }
        }
    }
}
