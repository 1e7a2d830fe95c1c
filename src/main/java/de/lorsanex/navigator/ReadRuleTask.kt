/*
 * Adapts wasteRule to a suspend task type that takes a CoroutineScope and yields a WasteRule.
 */
package de.lorsanex.navigator

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ReadRuleTask(
    private val context: Context, private val place: NativePlace?
) : suspend (CoroutineScope) -> WasteRule {
    override suspend fun invoke(scope: CoroutineScope): WasteRule {
        // When place is null, a null plz is passed instead of throwing.
        return wasteRule(context, place?.plz)
    }
}
