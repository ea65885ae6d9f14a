/*
 * Click handler that passes the user's id to onUser.
 */
package com.nortetix.sleep

private class UserClick(private val onUser: (String) -> Unit, private val user: NearUser) : () -> Unit {
    override fun invoke() {
        onUser(user.id)
    }
}
