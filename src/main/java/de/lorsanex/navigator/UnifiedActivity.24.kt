/*
 * Draws one saved task as a checkbox, title and remove button with an optional details link, and
 * draws the emergency screen inside a scroll body. Each task edit hands change a whole new list
 * built from tasks.
 */
package de.lorsanex.navigator

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

// Task row with its toggle, remove and details actions, and the emergency screen body.
// Declared elsewhere in this file and used here:
//   @Composable fun ScrollBody(content: @Composable ColumnScope.() -> Unit)
//   @Composable fun emergencyScrollContent(t: (String) -> String, tv: Boolean, catalog: NativeCatalog, context: Context, lang: String, open: (String) -> Unit, scope: ColumnScope)

// Card content for one saved task inside TasksBody.
@Composable
private fun ColumnScope.TaskCard(
    task: SavedTask,
    t: (String) -> String,
    open: (String) -> Unit,
    change: (List<SavedTask>) -> Unit,
    tasks: List<SavedTask>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(task.done, { checked ->
            // Replace only the toggled task, keep the others as they are.
            change(tasks.map { if (it.id == task.id) it.copy(done = checked) else it })
        })
        // Weight 1f gives the title the leftover width, so the remove button sits at the row's
        // end.
        Text(task.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // Removal keeps every task whose id differs, so if several tasks share this id, all of
        // them are dropped.
        IconButton({ change(tasks.filter { it.id != task.id }) }) {
            Icon(NativeUi.icon("delete"), t("remove"))
        }
    }
    // Tasks without a route show no details row.
    if (task.route != null) {
        NativeRow(t("details"), "navigator", { open(task.route) })
    }
}

@Composable
private fun EmergencyBody(catalog: NativeCatalog, lang: String, open: (String) -> Unit) {
    val context = LocalContext.current
    val tv = LocalNativeTv.current
    // t looks up text keys in lang and is handed unchanged to the shared scroll content.
    val t = { key: String -> NativeUi.text(key, lang) }
    ScrollBody {
        // The scroll body's receiver is passed on as the scope argument.
        emergencyScrollContent(t, tv, catalog, context, lang, open, this)
    }
}
