package com.nortetix.sleep

import androidx.compose.runtime.MutableState

/**
 * Same call as loadAddressBook; must run inside a coroutine.
 */
private suspend fun loadAddresses(rows: MutableState<List<AddressRow>>) = loadAddressBook(rows)
