/*
 * Key function that returns null for every item it receives.
 */
package de.lorsanex.navigator

private object JobItemsKeyNone : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
