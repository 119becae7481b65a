/*
 * Turns an answer string into a vertical stack of Compose elements. parseBlocks walks the text
 * line by line and builds a flat list of RBlock values: paragraphs, headings, code, tables,
 * quotes, callouts, list items and rules. RichAnswer then draws each block in order. Every piece
 * of prose goes through inlineMarkup, which styles bold, strikethrough, code, italic and link
 * spans. The regexes, cells and calloutStyle are helpers used by those two stages.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex

/**
 * Pattern for ordered list items. Group 1's length sets the indent, group 2 feeds the marker and
 * group 3 is the item text.
 */
private val numbered = Regex("")

/**
 * Moves a single cursor `i` over the lines, and each branch consumes the lines it owns. Plain
 * lines build up in `para` until a blank line or a block-starting line flushes them as one
 * paragraph.
 */
private fun parseBlocks(src: String): List<RBlock> {
    val blocks = ArrayList<RBlock>()
    // Carriage returns are stripped first, so later trims and matches never see them at line ends.
    val lines = src.replace("\r", "").split(*charArrayOf())
    var i = 0
    val para = StringBuilder()

    // Adds the pending paragraph only if it has non-blank content, then always clears the buffer,
    // so calling it with nothing buffered adds nothing.
    fun flushPara() {
        if (para.isNotBlank()) blocks += RBlock.Para(para.toString().trim())
        para.clear()
    }

    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        // Branches are tried top to bottom and the first match wins, so fenced code is recognised
        // before any other rule can claim its opening line, and plain text is the last resort.
        when {
            trimmed.startsWith("") -> {
                flushPara()
                // Whatever follows the fence marker on the opening line becomes the language
                // label, which may be empty.
                val lang = trimmed.removePrefix("").trim()
                val code = StringBuilder()
                // Lines inside the fence are copied untrimmed to keep indentation. If no closing
                // fence appears, the block runs to the end of the input.
                i++
                while (i < lines.size && !lines[i].trim().startsWith("")) {
                    code.append(lines[i]).append('\n'); i++
                }
                // The loop stops on the closing fence line, and the shared `i++` at the bottom of
                // the outer loop steps past it.
                blocks += RBlock.Code(lang, code.toString().trimEnd(*charArrayOf()))
            }
            // A blank line ends the current paragraph without adding a block of its own.
            trimmed.isEmpty() -> flushPara()
            trimmed.matches(Regex("")) -> {
                flushPara()
                // The level is the count of leading '#' characters, so three hashes then a title
                // give level 3, with the hashes removed from the text.
                val hashes = trimmed.takeWhile { it == '#' }.length
                blocks += RBlock.Heading(hashes, trimmed.drop(hashes).trim())
            }
            // Spaces are removed before matching, so a rule line is recognised whatever spacing
            // sits between its characters.
            trimmed.replace(" ", "").matches(Regex("")) -> {
                flushPara(); blocks += RBlock.Rule
            }
            // A table needs a separator on the next line, so the check keeps i + 1 in range before
            // reading it. If there is no separator, the line falls through to later branches.
            trimmed.startsWith("") && i + 1 < lines.size &&
                tableSep.matches(lines[i + 1]) -> {
                flushPara()
                val head = cells(trimmed)
                val rows = ArrayList<List<String>>()
                // Skips the header and separator lines. Data rows are then read until the first
                // line that does not continue the table.
                i += 2
                while (i < lines.size && lines[i].trim().startsWith("")) {
                    rows += cells(lines[i]); i++
                }
                blocks += RBlock.Table(head, rows)
                continue // `i` already advanced past the table; skip the trailing `i++`
            }
            trimmed.startsWith("") -> {
                flushPara()
                val body = StringBuilder()
                // Consecutive quote lines are joined with newlines once their markers are removed.
                // The loop leaves `i` on the first non-quote line, hence the `continue` below.
                while (i < lines.size && lines[i].trim().startsWith("")) {
                    body.append(lines[i].trim().removePrefix("").trim()).append('\n'); i++
                }
                val text = body.toString().trim()
                // On a match, group 1 gives the kind, lowercased for calloutStyle, and group 2
                // gives the body. DOT_MATCHES_ALL lets the body span several lines.
                val callout = Regex("", RegexOption.DOT_MATCHES_ALL).find(text)
                blocks += if (callout != null) {
                    RBlock.Callout(callout.groupValues[1].lowercase(), callout.groupValues[2].trim())
                } else {
                    RBlock.Quote(text)
                }
                continue
            }
            // List patterns are matched against the untrimmed line because its leading part
            // decides nesting. The indent is group 1's length divided by two, so four characters
            // give level 2 and an odd count rounds down.
            numbered.matches(line) -> {
                flushPara()
                val num = numbered.find(line)!!
                blocks += RBlock.Item(num.groupValues[1].length / 2,
                    num.groupValues[2] + "", num.groupValues[3])
            }
            // Bullet items use the same indent rule but get a fixed marker instead of a number.
            bullet.matches(line) -> {
                flushPara()
                val bul = bullet.find(line)!!
                blocks += RBlock.Item(bul.groupValues[1].length / 2, "", bul.groupValues[2])
            }
            else -> {
                // Continuation lines are joined with a single space, so line breaks inside a
                // paragraph are not kept.
                if (para.isNotEmpty()) para.append(' ')
                para.append(trimmed)
            }
        }
        i++
    }
    // Flushes a paragraph still buffered when the input ends without a blank line.
    flushPara()
    return blocks
}

/** Applies inline bold, strikethrough, code, italic and link markup. */
private fun inlineMarkup(s: String, codeBg: Color): AnnotatedString = buildAnnotatedString {
    // Scans left to right. Each styled span needs a closing marker later in the string; without
    // one, the checks fall through and the character is eventually copied as-is.
    var idx = 0
    while (idx < s.length) {
        when {
            // For two-character markers, the closer search starts at idx + 2 so the opener is not
            // taken as its own closer. idx then jumps past the closing pair.
            s.startsWith("", idx) && s.indexOf("", idx + 2) > 0 -> {
                val end = s.indexOf("", idx + 2)
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(s.substring(idx + 2, end))
                }
                idx = end + 2
            }
            s.startsWith("", idx) && s.indexOf("", idx + 2) > 0 -> {
                val end = s.indexOf("", idx + 2)
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                    append(s.substring(idx + 2, end))
                }
                idx = end + 2
            }
            // The text between backticks is drawn in monospace on codeBg. No markup inside it is
            // processed, because idx jumps straight past the closing backtick.
            s[idx] == '`' && s.indexOf('`', idx + 1) > 0 -> {
                val end = s.indexOf('`', idx + 1)
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace,
                    background = codeBg)) { append(s.substring(idx + 1, end)) }
                idx = end + 1
            }
            // A '*' followed by a space does not open a span. For "*a*", the span runs from index
            // 1 up to the '*' at index 2, producing an italic "a", and idx becomes 3.
            s[idx] == '*' && idx + 1 < s.length && s[idx + 1] != ' ' && s.indexOf('*', idx + 1) > 0 -> {
                val end = s.indexOf('*', idx + 1)
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    append(s.substring(idx + 1, end))
                }
                idx = end + 1
            }
            // The pattern is matched against the rest of the string from idx, and idx then
            // advances by the whole match length.
            s[idx] == '[' && Regex("").find(s.substring(idx)) != null -> {
                // Only the link text is shown
                val link = Regex("").find(s.substring(idx))!!
                append(link.groupValues[1])
                idx += link.value.length
            }
            else -> {
                // Any other character is copied unchanged, one at a time.
                append(s[idx]); idx++
            }
        }
    }
}

/**
 * Pattern for bullet items. Group 1's length sets the indent and group 2 is the item text.
 */
private val bullet = Regex("")

/**
 * Splits one table line into cells and trims each one. Whitespace is trimmed first so the second
 * trim acts on the line's own edge characters.
 */
private fun cells(line: String): List<String> =
    line.trim().trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() }

/**
 * Pattern that the untrimmed line right after a header must match for parseBlocks to build a
 * table.
 */
private val tableSep = Regex("")

/**
 * Maps a lowercased callout kind to an icon string and an accent color. Important, caution and
 * warning share one accent, and unknown kinds take the else pair.
 */
private fun calloutStyle(kind: String): Pair<String, Color> = when (kind) {
    "tip" -> "" to Color(0xFF8E4EC6)
    "success" -> "" to Color(0xFF30A46C)
    "important" -> "" to Color(0xFFE5484D)
    "caution" -> "" to Color(0xFFE5484D)
    "warning" -> "" to Color(0xFFE5484D)
    else -> "" to Color(0xFF8B8D98)
}

/**
 * Lays the blocks out in a column with 10 dp between them. parseBlocks runs each time this
 * composes.
 */
@Composable
fun RichAnswer(text: String, modifier: Modifier = Modifier) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    // The card color also serves as the inline code background in every inlineMarkup call. It
    // fills code blocks, the table header row and callouts too.
    val surface = cardColor()
    val muted = mutedColor()

    Column(modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (block in parseBlocks(text)) {
            when (block) {
                is RBlock.Heading -> Text(
                    inlineMarkup(block.text, surface),
                    color = onSurface,
                    fontWeight = FontWeight.Bold,
                    fontSize = when (block.level) {
                        // Size steps down with the level. Levels 4 and deeper share 14.5 sp, the
                        // body size, so only bold weight sets them apart.
                        1 -> 19.sp; 2 -> 17.sp; 3 -> 15.5.sp; else -> 14.5.sp
                    },
                    modifier = Modifier.padding(top = if (block.level <= 2) 6.dp else 2.dp)
                )
                is RBlock.Para -> Text(
                    inlineMarkup(block.text, surface),
                    color = onSurface,
                    fontSize = 14.5.sp,
                    lineHeight = 21.sp
                )
                is RBlock.Item -> Row(
                    modifier = Modifier.padding(start = (block.indent * 18).dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(block.marker,
                        color = muted, fontSize = 14.5.sp)
                    // weight(1f) gives the text the width left after the marker, so long items
                    // wrap beside it.
                    Text(
                        inlineMarkup(block.text, surface),
                        color = onSurface,
                        fontSize = 14.5.sp,
                        lineHeight = 21.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
                is RBlock.Code -> Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(surface)
                ) {
                    // Uses the fallback label when no language was given.
                    Text(block.lang.ifEmpty { "" }, color = muted, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                    // The code text gets unbounded width inside the scroller, so long lines scroll
                    // sideways instead of wrapping.
                    Box(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        Text(
                            block.code,
                            color = onSurface,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
                is RBlock.Table -> Box(
                    modifier = Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                ) {
                    // The clip and border sit on the inner column, so they follow the table's own
                    // width, which may be wider than the screen.
                    Column(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .border(1.dp, muted.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                    ) {
                        // The header is drawn as row 0 ahead of the data rows, and ri == 0 selects
                        // the shaded background and semibold weight.
                        listOf(block.head).plus(block.rows).forEachIndexed { ri, row ->
                            Row(
                                modifier = Modifier.height(IntrinsicSize.Min).background(
                                    if (ri == 0) surface else Color.Transparent
                                )
                            ) {
                                // The header sets the column count. A 3-column header with a
                                // 2-cell row shows an empty third cell, and extra cells are
                                // dropped. Every column is a fixed 140 dp.
                                block.head.forEachIndexed { ci, _ ->
                                    Text(
                                        inlineMarkup(row.getOrElse(ci) { "" }, surface),
                                        color = onSurface,
                                        fontSize = 14.sp,
                                        fontWeight = if (ri == 0) FontWeight.SemiBold else FontWeight.Normal,
                                        modifier = Modifier.width(140.dp)
                                            .padding(horizontal = 10.dp, vertical = 7.dp)
                                    )
                                }
                            }
                        }
                    }
                }
                is RBlock.Callout -> {
                    val (icon, accent) = calloutStyle(block.kind)
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(surface)
                            .height(IntrinsicSize.Min)
                    ) {
                        // IntrinsicSize.Min on the row gives fillMaxHeight a bounded height, so
                        // the 3 dp accent bar stretches to the content's height.
                        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(icon, fontSize = 15.sp, color = accent)
                            Text(inlineMarkup(block.body, surface),
                                color = onSurface, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                }
                is RBlock.Quote -> Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.height(IntrinsicSize.Min)
                ) {
                    // Uses the same bar technique as callouts, with a faded muted color, and the
                    // quote text is muted as well.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(muted.copy(alpha = 0.4f)))
                    Text(inlineMarkup(block.body, surface), color = muted,
                        fontSize = 14.5.sp, lineHeight = 21.sp)
                }
                // A 1 dp divider across the full width.
                RBlock.Rule -> Box(
                    Modifier.fillMaxWidth().height(1.dp).background(muted.copy(alpha = 0.25f))
                )
            }
        }
    }
}
