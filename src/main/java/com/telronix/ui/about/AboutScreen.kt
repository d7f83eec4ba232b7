package com.telronix.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telronix.ui.browse.browse
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/** The project's support page, which the support button opens. A placeholder address until the project has its page. */
const val SUPPORT_PAGE = "https://telronix.example/support"

/** About: the support button, then the third-party notices laid out from their Markdown. */
@Composable
fun AboutScreen() {
    val s = LocalStrings.current
    val type = MaterialTheme.typography
    Box(Modifier.fillMaxSize().background(Tone.background), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.widthIn(max = 720.dp).fillMaxWidth(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Text(s.aboutTitle, color = Tone.text, style = type.headlineMedium) }
            item {
                Button(
                    onClick = { browse(SUPPORT_PAGE) },
                    colors = ButtonDefaults.buttonColors(containerColor = BmcBrand.Yellow, contentColor = BmcBrand.Ink),
                ) { Text(s.aboutSupport) }
            }
            items(notices) { piece ->
                when (piece) {
                    is Notice.Heading -> Text(
                        piece.text, Modifier.padding(top = 12.dp), color = Tone.text, fontWeight = FontWeight.SemiBold,
                        style = when (piece.level) { 1 -> type.headlineSmall; 2 -> type.titleLarge; else -> type.titleMedium },
                    )
                    is Notice.Bullet -> Row {
                        Text("•  ", color = Tone.muted)
                        Text(piece.text, color = Tone.text, style = type.bodyMedium)
                    }
                    is Notice.TableRow -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        piece.cells.forEach {
                            Text(it, Modifier.weight(1f), color = Tone.text, style = type.bodySmall, fontWeight = if (piece.header) FontWeight.SemiBold else null)
                        }
                    }
                    is Notice.Paragraph -> Text(piece.text, color = Tone.text, style = type.bodyMedium)
                }
            }
        }
    }
}

/** One laid-out piece of the notices. */
private sealed interface Notice {
    class Heading(val level: Int, val text: String) : Notice
    class Bullet(val text: String) : Notice
    class TableRow(val cells: List<String>, val header: Boolean) : Notice
    class Paragraph(val text: String) : Notice
}

private val notices: List<Notice> by lazy { notices(NoticesSource.TEXT) }

/**
 * The Markdown forms the notices use: headings (#, ##, ###), list items (- or *, their indented lines
 * joined), tables (| a | b |, the row above the |---| line a header) and paragraphs.
 */
private fun notices(markdown: String): List<Notice> {
    val out = mutableListOf<Notice>()
    val lines = markdown.lines()
    var open: StringBuilder? = null
    var bullet = false
    fun close() {
        open?.let { out += if (bullet) Notice.Bullet(plain(it.toString())) else Notice.Paragraph(plain(it.toString())) }
        open = null
    }
    lines.forEachIndexed { i, line ->
        when {
            line.isBlank() -> close()
            line.startsWith("#") -> {
                close()
                val level = line.takeWhile { it == '#' }.length
                out += Notice.Heading(level, plain(line.drop(level).trim()))
            }
            line.startsWith("|") -> {
                close()
                if (!line.startsWith("|-")) {
                    out += Notice.TableRow(line.trim().trim('|').split('|').map { plain(it.trim()) }, lines.getOrNull(i + 1)?.startsWith("|-") == true)
                }
            }
            line.startsWith("- ") || line.startsWith("* ") -> {
                close()
                open = StringBuilder(line.drop(2))
                bullet = true
            }
            open != null -> open!!.append(' ').append(line.trim())
            else -> {
                open = StringBuilder(line)
                bullet = false
            }
        }
    }
    close()
    return out
}

private val link = Regex("""\[([^\]]*)]\(([^)]*)\)""")
private val autoLink = Regex("""<(https?://[^>]+)>""")

/** Inline Markdown as plain text: a link as "label (address)" (the label alone when it is the address), `code` and **bold** without their marks. */
private fun plain(text: String): String = text
    .replace(link) { if (it.groupValues[1] == it.groupValues[2]) it.groupValues[1] else "${it.groupValues[1]} (${it.groupValues[2]})" }
    .replace(autoLink, "$1")
    .replace("**", "")
    .replace("`", "")
