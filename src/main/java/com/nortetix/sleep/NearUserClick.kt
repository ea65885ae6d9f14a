/*
 * Wraps one NearUser as a no-argument callback that reports its id to onUser.
 */
package com.nortetix.sleep

class NearUserClick(private val onUser: (String) -> Unit, private val user: NearUser) : () -> Unit {
    override fun invoke() {
        onUser(user.id)
    }
}
