/*
 * Makes a no-argument submit callback that hands the add function and the draft state to
 * TasksBody$submit.
 */
package de.lorsanex.navigator

import androidx.compose.runtime.MutableState

private class TasksBodySubmit2(private val add: (String) -> Unit, private val draft: MutableState<String>) : () -> kotlin.Unit {
  override fun invoke() {
    `TasksBody$submit`(add, draft)
  }
}
