/*
 * Turns a WebDAV multistatus response body into a list of WebDavItem entries for one listed
 * directory. parse reads the pull-parser events once and gathers the href, display name, size,
 * content type, modification time and collection flag of the current response element into local
 * variables. flush turns those values into an item when that element closes. Tags are matched on
 * the part after any prefix, and the entry whose path equals requestPath is dropped, so only the
 * directory's children are returned.
 */
package com.nornenix.player.data.cloud

import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parses the WebDAV multistatus XML response into [WebDavItem] entries.
 *
 * Uses namespace-agnostic tag matching (local names only), so any namespace
 * prefix on the tags is ignored.
 */
object WebDavXmlParser {

    /**
     * Lets a caller supply the XmlPullParser; parse calls newParser once per call and feeds it the
     * whole string.
     */
    fun interface ParserFactory {
        fun newParser(): XmlPullParser
    }

    fun parse(
        xml: String,
        requestPath: String,
        parserFactory: ParserFactory = ParserFactory {
            // Namespace awareness is off, so tag names arrive with their prefix, such as "D:href",
            // and localName strips it.
            XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        }
    ): List<WebDavItem> {
        val parser = parserFactory.newParser()
        parser.setInput(StringReader(xml))
        val items = mutableListOf<WebDavItem>()

        var href: String? = null
        var displayName: String? = null
        var contentLength = 0L
        var contentType = ""
        var lastModified = ""
        var isCollection = false
        // Holds the most recently opened tag, and TEXT events are credited to it; END_TAG clears
        // it so whitespace after a closing tag is not credited to anything.
        var currentTag = ""

        fun flush() {
            // A response with no href produces no item and returns before the reset below; the
            // next "response" start tag clears the fields anyway.
            val h = href ?: return
            val path = WebDavUrl.pathOfHref(h)
            // the directory itself is not listed
            if (!WebDavUrl.samePath(path, requestPath)) {
                items.add(
                    WebDavItem(
                        href = path,
                        name = displayName?.takeIf { it.isNotBlank() } ?: WebDavUrl.displayName(path),
                        isDirectory = isCollection,
                        sizeBytes = contentLength,
                        contentType = contentType,
                        lastModified = lastModified
                    )
                )
            }
            href = null; displayName = null; contentLength = 0L
            contentType = ""; lastModified = ""; isCollection = false
        }

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = localName(parser.name)
                    currentTag = tag
                    when (tag) {
                        "response" -> { href = null; displayName = null; contentLength = 0L; contentType = ""; lastModified = ""; isCollection = false }
                        "collection" -> isCollection = true
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim().orEmpty()
                    // Text for href and displayname is appended, so text split across several TEXT
                    // events is joined; a non-numeric length becomes 0.
                    if (text.isNotEmpty()) when (currentTag) {
                        "href" -> href = (href ?: "") + text
                        "displayname" -> displayName = (displayName ?: "") + text
                        "getcontentlength" -> contentLength = text.toLongOrNull() ?: 0L
                        "getcontenttype" -> contentType = text
                        "getlastmodified" -> lastModified = text
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (localName(parser.name) == "response") flush()
                    currentTag = ""
                }
            }
            event = parser.next()
        }
        return items
    }

    /**
     * Keeps the part after the first colon, or the whole name if there is none: "D:href" gives
     * "href", "href" stays "href", and null gives an empty string.
     */
    private fun localName(name: String?): String = name?.substringAfter(':') ?: ""
}
