package com.nortetix.sleep

import androidx.compose.runtime.Composer

// Recomposition callback: re-invokes the list composable with its captured arguments.
class CommunityListRecomposeLambda(
    val items: List<*>,
    val selected: Boolean,
    val index: Int,
    val count: Int,
    val expanded: Boolean,
    val onSelect: Function1<*, Unit>,
    val onChange: Function1<*, Unit>,
    val onClick: Function0<Unit>,
    val onLongClick: Function0<Unit>,
    val loading: Boolean,
    val onRetry: Function0<Unit>,
    val onDismiss: Function0<Unit>,
    val onItem: Function1<*, Unit>,
    val content: Function2<*, *, Unit>,
    val offset: Int,
    val total: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Captured values are forwarded in constructor order, then the composer and p2 unchanged. Keep
     * this order in step with communityListRecompose's parameters, since any reordering must
     * change both places together.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        return communityListRecompose(
            items,
            selected,
            index,
            count,
            expanded,
            onSelect,
            onChange,
            onClick,
            onLongClick,
            loading,
            onRetry,
            onDismiss,
            onItem,
            content,
            offset,
            total,
            p1,
            p2,
        )
    }
}
