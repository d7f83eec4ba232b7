package com.telronix.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.telronix.data.PhoneFormat

import kotlin.ranges.coerceAtMost

/**
 * Draws a field's value with separators by the given pattern, without
 * putting them into the stored number. The field itself still edits the
 * pure digit string; the offset mapping moves the cursor across the
 * separators.
 */
internal class PhoneGrouping(
    private val pattern: String?,
) : VisualTransformation {

    /**
     * The stored text stays digits only. Only the displayed copy and the cursor mapping carry
     * separators.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = PhoneFormat.format(text.text, pattern)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int) =
                PhoneFormat.toFormatted(offset, formatted)
            override fun transformedToOriginal(offset: Int) =
                PhoneFormat.toRaw(offset, formatted).coerceAtMost(text.length)
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }

    // the layout cache keys transformations by equality - without this, every
    // dial change builds a new instance and discards the produced text
    override fun equals(other: Any?) = other is PhoneGrouping && other.pattern == pattern
    /**
     * Kept consistent with equals. A null pattern hashes to 0.
     */
    override fun hashCode() = pattern?.hashCode() ?: 0
}
