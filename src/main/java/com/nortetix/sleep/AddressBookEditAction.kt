/*
 * Stores one address row in the shared editing state, which marks it as the row being edited.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

internal class AddressBookEditAction(
    private val row: AddressRow,
    private val editing: MutableState<AddressRow?>,
) : () -> Unit {
    override fun invoke() { editing.value = row }
}
