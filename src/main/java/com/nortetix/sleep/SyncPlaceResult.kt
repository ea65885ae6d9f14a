package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

/**
 * 地点を同期する。成功可否だけ返し、失敗は例外にせず Result に包む。
 *
 * @receiver 呼び出し元のコルーチンスコープ
 */
suspend fun CoroutineScope.syncPlaceResult(): Result<Unit> = runCatching { Place.sync() }
