/*
 * Holds the default sanitization keyword set, which is used both as the preference default and as
 * the value that the keyword reset restores.
 */
package com.instabug.apm.networkinterception.configuration

val DEFAULT_IBG_SANITIZATION_KEYWORDS: Set<String> =
    setOf("application_token", "uuid")
