/*
 * Deletes one address through the API on the IO dispatcher, then removes that row from the shared
 * list and shows a notice.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AddressBookDeleteAction(
    private val scope: CoroutineScope,
    private val row: AddressRow,
    private val rows: MutableState<List<AddressRow>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // On any exception, the list stays unchanged and no notice shows.
            withContext(Dispatchers.IO) { runCatching { Api.get("User.delAddress", mapOf("id" to row.id)) } }.onSuccess {
                rows.value = rows.value.filter { it.id != row.id }
                AppState.show("已删除")
            }
        }
    }
}
