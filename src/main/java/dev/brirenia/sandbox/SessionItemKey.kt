/*
 * Maps a list index to the lazy-list key of that session.
 */
package dev.brirenia.sandbox

class SessionItemKey(
    private val key: (SbSession) -> Any,
    private val items: List<SbSession>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
