/*
 * Wraps a Kotlin lambda as a Play services success listener, passing each untyped result straight
 * through.
 */
package de.lorsanex.navigator

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
