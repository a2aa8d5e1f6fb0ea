package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.logger.internal.Logger
import com.instabug.library.map.Mapper

internal class ComposableNameLengthSanitizer(
    private val maxAllowedLength: Int,
    private val logger: Logger
) : Mapper<String, String> {
    /**
     * It performs the following tasks:
     *
     * - Ensures that the screen trace name is not empty or null.
     * - Truncates the screen trace name to [maxAllowedLength] letters if its length exceeds [maxAllowedLength].
     *
     * @param from The original name of the screen trace.
     *
     * @return The sanitized name of the screen trace if the original name is not empty or null,
     * otherwise returns null.
     */
    override fun map(from: String): String? {
        // The name is trimmed before checks, so whitespace-only names count as empty and length is
        // measured without padding.
        val name = from.trim()
        if (name.isEmpty()) {
            logger.logSDKError("Composable screen trace wasn't created. Composable screen trace name can't be empty or null.")
            return null
        }

        // For example, with a limit of 5, "  LongName " trims to "LongName" and is cut to "LongN";
        // the warning quotes the untrimmed input.
        if (name.length > maxAllowedLength) {
            logger.logSDKWarning(
                "Composable screen trace name \"\$s\" was truncated as it was too long. Please limit composable names to \$L characters."
                    .replace("\$s", from)
                    .replace("\$L", maxAllowedLength.toString())
            )
            return name.substring(0, maxAllowedLength)
        }

        return name
    }
}
