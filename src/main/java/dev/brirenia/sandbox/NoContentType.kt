/*
 * A content-type function that gives every session the same null type.
 */
package dev.brirenia.sandbox

object NoContentType : (SbSession) -> Any? {
    override fun invoke(item: SbSession): Any? = null
}
