package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

/**
 * いまオンラインの人数を返す。失敗時は 0（取得できていない＝0 とみなす）。
 *
 * @receiver 呼び出し元のコルーチンスコープ
 */
suspend fun CoroutineScope.onlineCountOrZero(): Int =
    runCatching { CommunityApi.online().size }.getOrDefault(0)
