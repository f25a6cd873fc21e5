package dev.felix.ellice.launcher.core

/** A single progress event. */
data class Progress(
    val step: String,
    val label: String,
    val percent: Double?,
    val detail: String? = null
)
