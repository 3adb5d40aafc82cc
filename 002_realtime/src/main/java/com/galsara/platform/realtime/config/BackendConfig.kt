package com.galsara.platform.realtime.config

/** Marker interface for backend-specific configurations. Add a new implementation per backend. */
public sealed interface BackendConfig
