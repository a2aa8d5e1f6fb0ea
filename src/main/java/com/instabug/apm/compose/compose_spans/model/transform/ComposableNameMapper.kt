/*
 * Cleans a composable name before a trace is created. It trims whitespace, rejects blank names
 * with an error log and a null result, and cuts names longer than maxNameLength with an info log.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.map.Mapper

internal class ComposableNameMapper(
    private val maxNameLength: Int,
    private val logger: InternalLogger
) : Mapper<String, String?> {

    override fun map(from: String) = sanitizeName(from)

    private fun sanitizeName(from: String): String? {
        val sanitizedName = from.trim()

        return when {
            sanitizedName.isEmpty() -> {
                logger.e(
                    "Composable screen trace wasn't created. " +
                            "Composable screen trace name can't be empty or null."
                )
                null
            }

            sanitizedName.length > maxNameLength -> {
                // The message shows the untrimmed input, and the $s and $L placeholders are filled
                // in by plain string replacement.
                logger.i(
                    ("Composable screen trace name " +
                            "\"\$s\" was truncated as it was too long. Please limit composable " +
                            "names to \$L characters.")
                        .replace("\$s", from)
                        .replace("\$L", maxNameLength.toString())
                )
                // For example, with maxNameLength 5, "  HomeScreen " trims to "HomeScreen" and
                // becomes "HomeS".
                sanitizedName.substring(0, maxNameLength)
            }

            else -> sanitizedName
        }
    }
}
