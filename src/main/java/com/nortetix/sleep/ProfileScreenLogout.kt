package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProfileScreenLogout() {
    // The message is shown only after logoutApp returns; if it throws, nothing is shown.
    withContext(Dispatchers.IO) { logoutApp() }; AppState.show("已退出登录")
}

/** 菜单「退出登录」 */
internal suspend fun logout() = ProfileScreenLogout()
