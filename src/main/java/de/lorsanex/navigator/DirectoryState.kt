/*
 * Pairs an optional value with loading and failure flags, which default to empty and idle.
 */
package de.lorsanex.navigator

private data class DirectoryState<T : Any>(
    val value: T? = null,
    val loading: Boolean = false,
    val failure: Boolean = false
)
