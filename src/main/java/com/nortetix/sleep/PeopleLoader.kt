package com.nortetix.sleep

/** Load a people list by `kind` ("friends" / "fans" / "follows"). Returns an
 *  empty list when the request fails. */
internal suspend fun loadPeople(kind: String): List<FriendUser> {
    val rows = runCatching {
        // Only page 1 is requested. Any kind other than "friends" or "fans" loads the follows
        // list.
        val users = jsonList(
            when (kind) {
                "friends" -> Api.get("User.getFriendList", mapOf("p" to "1"))
                "fans" -> Api.get("User.getFansList", mapOf("touid" to Session.uid, "p" to "1"))
                else -> Api.get("User.getFollowsList", mapOf("touid" to Session.uid, "p" to "1"))
            }
        )
        // A blank "isattention" becomes "0"; the other fields are kept as `str` returns them.
        users.map { user ->
            FriendUser(
                str(user, "id"),
                str(user, "user_nickname"),
                str(user, "avatar"),
                str(user, "signature"),
                str(user, "isattention").ifBlank { "0" },
            )
        }
    }
    // A parsing or mapping failure also ends here as an empty list.
    return rows.getOrElse { emptyList() }
}
