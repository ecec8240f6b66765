/*
 * Maps a list index to the content type of the session at that index.
 */
package dev.brirenia.sandbox

class SessionItemContentType(
    private val contentType: (SbSession) -> Any?,
    private val items: List<SbSession>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
