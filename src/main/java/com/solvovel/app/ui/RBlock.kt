/*
 * Sealed variants let a when over RBlock cover every block kind without needing an else branch.
 */
package com.solvovel.app.ui

/**
 * Blocks of parsed text content: an answer rendered with lightweight Markdown-like markup: headings,
 * paragraphs, list items, code blocks, rules, quotes, callouts and compact tables.
 */
internal sealed class RBlock {
    data class Heading(val level: Int, val text: String) : RBlock()
    data class Para(val text: String) : RBlock()
    data class Code(val lang: String, val code: String) : RBlock()
    data class Quote(val body: String) : RBlock()
    data class Callout(val kind: String, val body: String) : RBlock()
    data class Item(val indent: Int, val marker: String, val text: String) : RBlock()
    data class Table(val head: List<String>, val rows: List<List<String>>) : RBlock()
    /**
     * Rule carries no data, so one shared object serves every occurrence.
     */
    data object Rule : RBlock()
}
