package com.galsara.platform.experiments.provider

import kotlinx.serialization.KSerializer

/**
 * Interface defining the contract for experiment providers.
 */
interface ExperimentProvider {

    /**
     * Get the value of a boolean feature flag.
     *
     * @param key The flag name
     * @return Whether the flag is enabled
     */
    fun isFeatureEnabled(key: String): Boolean

    /**
     * Get a feature flag value with type inference from the provided default.
     *
     * @param key The flag name
     * @param defaultValue The default value used for type inference
     * @return The flag value, or default if not set/invalid
     */
    fun <T> getFeatureValue(key: String, defaultValue: T): T

    /**
     * Get a feature flag value decoded with the given serializer.
     *
     * @param key The flag name
     * @param defaultValue The default value
     * @param serializer The KSerializer for deserialization
     * @return The deserialized value, or default if not set/invalid
     */
    fun <T> getFeatureValue(key: String, defaultValue: T, serializer: KSerializer<T>): T

    /**
     * Set user attributes for targeting.
     *
     * @param attributes Map of attribute key-value pairs
     */
    fun setUserAttributes(attributes: Map<String, Any?>)

    /**
     * Reset the provider state.
     */
    fun reset()
}
