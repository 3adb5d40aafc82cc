package com.galsara.platform.experiments.growthbook

/**
 * Configuration for [GrowthBookProvider].
 */
public class GrowthBookConfig {
    /**
     * Blank by default; nothing here checks that a key or host was set before the SDK is built.
     */
    public var apiKey: String = ""
    public var apiHost: String = ""
    public var enableStickyBucketing: Boolean = true

    /**
     * Stays null unless trackingCallback is called; while it is null, tracking events are not
     * forwarded.
     */
    internal var trackingCallbackFn: ((String, Any?) -> Unit)? = null
    internal var onFeatureRefreshFn: ((Boolean, Any?) -> Unit)? = null

    public fun trackingCallback(callback: (experimentKey: String, variantKey: Any?) -> Unit) {
        trackingCallbackFn = callback
    }

    public fun onFeatureRefresh(handler: (isRemote: Boolean, error: Any?) -> Unit) {
        onFeatureRefreshFn = handler
    }
}
