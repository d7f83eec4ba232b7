package com.telronix.ui.components

import androidx.compose.ui.graphics.Color
import com.telronix.data.MediaItem
import com.telronix.data.MediaName
import com.telronix.data.NameColour

/**
 * Cover derivation for a [MediaItem] or a bare file name.
 */
object CoverArt {

    val pairs: List<Pair<Color, Color>> =
        NameColour.pairs.map { (light, deep) -> Color(light) to Color(deep) }

    fun of(item: MediaItem, chatTitle: String? = null): Cover =
        of(item.chatId, item.nameForParsing, item.caption, chatTitle, item.title)

    fun of(
        chatId: Long,
        name: String,
        caption: String? = null,
        chatTitle: String? = null,
        fallbackTitle: String = name,
    ): Cover {
        val parsed = MediaName.parse(name, caption)
        val title = parsed.title.ifBlank { fallbackTitle }
        // The parsed episode wins, then a keyword numeral in the name, then one in the caption.
        val number = parsed.episode ?: numeral(name) ?: caption?.let(::numeral)
        return Cover(
            title = title,
            number = number,
            pair = pairIndex(title),
            chatInitial = chatTitle?.let(::initial),
        )
    }

    /** The placeholder pair for a title: a mixed hash of the normalised title, over [NameColour]'s table. */
    fun pairIndex(title: String): Int {
        // Trimming, lower-casing and collapsing whitespace first give "My  Show " and "my show"
        // the same pair.
        var h = title.trim().lowercase().replace(SPACES, " ").hashCode()
        // Xor-shift and multiply mixing spreads titles whose plain hashes differ only slightly.
        h = h xor (h ushr 16)
        h *= 73244475
        h = h xor (h ushr 16)
        // floorMod keeps a negative hash within 0 until pairs.size - 1, where % could go negative.
        return Math.floorMod(h, pairs.size)
    }

    /**
     * The spelled-out numbered marker in a file name (`lesson 4`, `ch3`,
     * `Ep. 5`). The keyword isn't matched inside a word and the number
     * isn't split mid-run. Dots and underscores read as spaces first.
     */
    fun numeral(name: String): Int? {
        val normalised = name.replace(SEPARATORS, " ")
        // "ep1234" yields null, since the lookahead rejects a fourth digit at every split.
        return NUMBERED.find(normalised)?.groupValues?.get(1)
            ?.toIntOrNull()
    }

    /** The chat title's first character, upper-cased, or null when the title is blank. */
    private fun initial(chatTitle: String): String? =
        chatTitle.trim().takeIf { it.isNotEmpty() }
            ?.let { String(Character.toChars(it.codePointAt(0))) }
            ?.uppercase()

    // One number keyword, then the number (see [numeral]).
    private val NUMBERED = Regex(
        """(?<!\p{L})""" +
            """(?:lecture|lect|lec|part|pt|chapter|chap|ch|lesson""" +
            "|class|module|session|unit|day|week|episode|ep)" +
            """\s*[#:-]?\s*(\d{1,3})(?!\d)""",
        RegexOption.IGNORE_CASE,
    )

    // Dots and underscores, read as spaces
    private val SEPARATORS = Regex("[._]+")

    private val SPACES = Regex("\\s+")
}
