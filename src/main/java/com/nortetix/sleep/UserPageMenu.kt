/*
 * Puts the moderation menu on a user's page as a 32 dp control tinted Jy.text; when nav is null,
 * onChanged does nothing and the page stays open.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
fun UserPageMenu(uid: String, shownName: String, nav: NavHostController?) {
    // 管理菜单，操作完成后返回上一页。
    ModerationMenu(uid, shownName, null, onChanged = { nav?.popBackStack() }, modifier = Modifier.size(32.dp), tint = Jy.text)
}
