/*
 * Supplies the compose spans feature configuration as a one-element array, built on first
 * invocation and then reused.
 */
package com.instabug.apm.di

import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.configuration.ComposeSpansFeatureConfiguration

/**
 * Provides the [ComposeSpansFeatureConfiguration]s resolved from
 * [com.instabug.apm.compose.compose_spans.ComposeSpansLocator].
 */
internal class ComposeConfigurationsProvider : DependencyProvider<Array<ComposeSpansFeatureConfiguration>> {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls create the array once;
     * every invoke then returns that same array instance.
     */
    private val configurationsLazy = lazy {
        arrayOf<ComposeSpansFeatureConfiguration>(
            ComposeSpansLocator.configurationProvider
        )
    }

    private val configurations: Array<ComposeSpansFeatureConfiguration>
        get() = configurationsLazy.value

    override operator fun invoke(): Array<ComposeSpansFeatureConfiguration> = configurations
}
