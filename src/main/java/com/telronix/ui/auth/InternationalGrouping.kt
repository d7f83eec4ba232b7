package com.telronix.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.telronix.data.Country
import com.telronix.data.PhoneFormat

/**
 * Shows the typed digits in the international shape [PhoneFormat]
 * resolves from the country list and the given pattern, and maps the
 * caret between the raw and the formatted text.
 */
class InternationalGrouping(
    private val countries: List<Country>,
    private val pattern: String?
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = PhoneFormat.formatInternational(text.text, countries, pattern)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int) =
                PhoneFormat.toFormatted(offset, formatted)

            override fun transformedToOriginal(offset: Int) =
                PhoneFormat.toRaw(offset, formatted).coerceAtMost(text.length)
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }

    // Equal when built from the same list instance and pattern, so a
    // fresh instance on recomposition doesn't count as a change.
    override fun equals(other: Any?) =
        other is InternationalGrouping &&
            other.countries === countries &&
            other.pattern == pattern

    /**
     * Hashes the list by identity to agree with the === check in equals.
     */
    override fun hashCode() =
        31 * System.identityHashCode(countries) + (pattern?.hashCode() ?: 0)
}
