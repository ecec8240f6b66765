/*
 * Turns a per-item key function into a key lookup by list index.
 */
package dev.brirenia.sandbox

private class ChatItemsKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
