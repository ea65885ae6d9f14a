package com.nortetix.sleep

import androidx.compose.runtime.Composer

// Recomposition callback: re-invokes the post composable with its captured arguments.
class CommunityPostRecomposeLambda(
    val post: Post,
    val onLike: Function0<Unit>,
    val onComment: Function0<Unit>,
    val onUser: Function1<*, Unit>,
    val onShare: Function0<Unit>,
    val onMore: Function0<Unit>,
    val onReport: Function0<Unit>,
    val liked: Boolean,
    val onDelete: Function0<Unit>,
    val onEdit: Function0<Unit>,
    val onReply: Function0<Unit>,
    val index: Int,
    val count: Int,
    val offset: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Fields are passed in constructor order, then the composer and p2 unchanged. Any change to
     * communityPostRecompose's parameter order must be mirrored here.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        return communityPostRecompose(
            post,
            onLike,
            onComment,
            onUser,
            onShare,
            onMore,
            onReport,
            liked,
            onDelete,
            onEdit,
            onReply,
            index,
            count,
            offset,
            p1,
            p2,
        )
    }
}
