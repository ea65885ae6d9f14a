/*
 * Keeps ready-made composable lambdas, one per screen, so navigation routes can reuse the same
 * instances. The two-parameter route lambdas ignore the animation scope. web and seriesPlayer pass
 * the back-stack entry to arg along with argument names before building their screens, while the
 * others ignore the entry entirely.
 */
package com.nortetix.sleep

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/* MainActivity 导航路由复用的可组合 lambda 单例 */
@Suppress("object_name")
internal object ComposableSingletonsMainActivity {
    val feedback: @Composable () -> Unit = { FeedbackScreen() }

    /**
     * Same screen as feedback, wrapped in SheetFrame; it takes only the back-stack entry.
     */
    val feedbackSheet: @Composable (NavBackStackEntry) -> Unit = { SheetFrame { FeedbackScreen() } }
    val web: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
        { _, e -> WebScreen(arg("which", e)) }
    /**
     * arg is called twice on the same entry, for sid and then vid, and the results go to
     * SeriesPlayerScreen in that order.
     */
    val seriesPlayer: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
        { _, e ->
            SeriesPlayerScreen(arg("sid", e), arg("vid", e))
        }
    val accountAppeal: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
        { _, _ -> AccountAppealScreen() }
    val blockList: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ -> BlockListScreen() }
    val wins: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
        { _, _ -> WinsScreen() }

}
