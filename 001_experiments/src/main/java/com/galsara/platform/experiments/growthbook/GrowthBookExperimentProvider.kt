/*
 * Adapts a GrowthBookSDK instance to ExperimentProvider. Each lookup fetches the feature result by
 * key and returns the caller's default when the feature is off. Otherwise the value is converted
 * to the requested type, either by matching its primitive kind or by serializing it to JSON and
 * decoding it with a KSerializer. The lookup methods catch any Throwable, log it and fall back: to
 * false for isFeatureEnabled, or to the default for the value getters. The attribute methods do
 * not catch errors, and reset replaces the attributes with an empty map.
 */
package com.galsara.platform.experiments.growthbook

import com.sdk.growthbook.GrowthBookSDK
import com.sdk.growthbook.kotlinx.serialization.gbSerialize
import com.sdk.growthbook.model.GBBoolean
import com.sdk.growthbook.model.GBNumber
import com.sdk.growthbook.model.GBString
import com.sdk.growthbook.model.GBValue
import com.sdk.growthbook.model.toGbBoolean
import com.sdk.growthbook.model.toGbString
import com.galsara.platform.experiments.provider.ExperimentProvider
import io.github.aakira.napier.Napier
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * GrowthBook implementation of [ExperimentProvider].
 *
 * Delegates to [GrowthBookSDK] and wraps calls in a try-catch, logging errors via
 * [Napier] and returning the provided default value on failure.
 */
internal class GrowthBookExperimentProvider(
    private val growthBookSDK: GrowthBookSDK
) : ExperimentProvider {

    /**
     * Unknown keys are ignored, so a JSON object with extra fields still decodes into a serializer
     * that declares only some of them.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun isFeatureEnabled(key: String): Boolean {
        return try {
            growthBookSDK.feature(key).on
        } catch (e: Throwable) {
            Napier.e(e) { "Error checking feature: $key" }
            false
        }
    }

    /**
     * Worked example: with a default of 10 (an Int) and a GBNumber of 2.7, toInt truncates the
     * result to 2. A GBString with an Int default fails the isInstance check, so the call returns
     * 10.
     */
    override fun <T> getFeatureValue(key: String, defaultValue: T): T {
        return try {
            val result = growthBookSDK.feature(key)
            // An off feature returns the default, even if the SDK holds a value for it.
            if (!result.on) return defaultValue
            // The cast to T is unchecked, so a number takes the numeric type of defaultValue, and a
            // value whose type still does not match defaultValue's yields defaultValue instead of a
            // ClassCastException at the caller.
            @Suppress("UNCHECKED_CAST")
            when (val gbValue = result.gbValue) {
                is GBString -> gbValue.value
                is GBBoolean -> gbValue.value
                is GBNumber -> when (defaultValue) {
                    is Int -> gbValue.value.toInt()
                    is Long -> gbValue.value.toLong()
                    is Double -> gbValue.value.toDouble()
                    is Float -> gbValue.value.toFloat()
                    else -> gbValue.value
                }
                else -> defaultValue
            }.takeIf { defaultValue == null || defaultValue::class.isInstance(it) } as T ?: defaultValue
        } catch (e: Throwable) {
            Napier.e(e) { "Error getting feature value: $key" }
            defaultValue
        }
    }

    override fun <T> getFeatureValue(key: String, defaultValue: T, serializer: KSerializer<T>): T {
        return try {
            val result = growthBookSDK.feature(key)
            if (!result.on) return defaultValue
            // A feature that is on but has no value also yields the default.
            val gbValue = result.gbValue ?: return defaultValue
            // If the JSON does not match the serializer, the exception is caught below and the
            // default is returned.
            val jsonElement = gbValue.gbSerialize()
            json.decodeFromJsonElement(serializer, jsonElement)
        } catch (e: Throwable) {
            Napier.e(e) { "Error getting feature value: $key" }
            defaultValue
        }
    }

    override fun setUserAttributes(attributes: Map<String, Any?>) {
        // Example: mapOf("age" to 30) becomes a GBNumber holding 30.0.
        val gbAttributes = attributes.mapValues { (_, value) -> toGbValue(value) }
        growthBookSDK.setAttributes(gbAttributes)
    }

    override fun reset() {
        // Only the attributes are cleared; the SDK instance and its loaded features stay in place.
        growthBookSDK.setAttributes(emptyMap())
    }

    /**
     * Every Number is widened to Double. Other types, including null, are sent as their toString()
     * text, so null becomes the string "null".
     */
    private fun toGbValue(value: Any?): GBValue {
        return when (value) {
            is Boolean -> value.toGbBoolean()
            is Number -> GBNumber(value.toDouble())
            is String -> value.toGbString()
            else -> value.toString().toGbString()
        }
    }
}
