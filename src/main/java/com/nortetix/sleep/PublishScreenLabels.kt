/*
 * Fetches the dynamic label pool as id-name pairs, dropping entries with a blank id or name.
 */
package com.nortetix.sleep

/** 加载后台动态标签池（id→name），去掉 id 或名称为空的项 */
suspend fun loadLabels(): Result<List<Pair<String, String>>> = runCatching {
    jsonList(Api.get("Dynamic.getDynamicLabels")).map { str(it, "id") to str(it, "name") }
        .filter { it.first.isNotBlank() && it.second.isNotBlank() }
}
