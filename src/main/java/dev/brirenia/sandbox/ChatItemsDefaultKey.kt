/*
 * A key function that returns null for every item, whatever it is.
 */
package dev.brirenia.sandbox

private object ChatItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
