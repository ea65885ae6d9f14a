package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* 社区页面复用的可组合 lambda 单例 */
@Suppress("object_name")
internal object ComposableSingletonsCommunity {
    val lambda1: @Composable LazyItemScope.() -> Unit = communityLambda1
    /**
     * Indices here do not follow the target numbers: lambda2 to lambda9 take communityLambda8 to
     * 15, and lambda10 to lambda15 take 2 to 7. Match by target, not by number.
     */
    val lambda2: @Composable LazyItemScope.() -> Unit = communityLambda8
    val lambda3: @Composable LazyItemScope.() -> Unit = communityLambda9
    val lambda4: @Composable LazyItemScope.() -> Unit = communityLambda10
    val lambda5: @Composable LazyItemScope.() -> Unit = communityLambda11
    val lambda6: @Composable LazyItemScope.() -> Unit = communityLambda12
    val lambda7: @Composable LazyItemScope.() -> Unit = communityLambda13
    /**
     * lambda8 and lambda10 have no LazyItemScope receiver, so they fit plain composable slots, not
     * list items.
     */
    val lambda8: @Composable () -> Unit = communityLambda14
    val lambda9: @Composable LazyItemScope.() -> Unit = communityLambda15
    val lambda10: @Composable () -> Unit = communityLambda2
    val lambda11: @Composable LazyItemScope.() -> Unit = communityLambda3
    val lambda12: @Composable LazyItemScope.() -> Unit = communityLambda4
    val lambda13: @Composable LazyItemScope.() -> Unit = communityLambda5
    val lambda14: @Composable LazyItemScope.() -> Unit = communityLambda6
    val lambda15: @Composable LazyItemScope.() -> Unit = communityLambda7
}
