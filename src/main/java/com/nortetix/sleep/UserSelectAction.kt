/*
 * Click callback that passes the bound user's id to onUser.
 */
package com.nortetix.sleep

class UserSelectAction(private val onUser: (String) -> Unit, private val user: FriendUser) : () -> Unit {
    override fun invoke() {
            onUser(user.id)
        }
}
