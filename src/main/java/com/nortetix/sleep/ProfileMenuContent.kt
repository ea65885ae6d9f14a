/*
 * Shows a menu icon that opens a context menu of profile actions while menuState is true. The
 * items are rebuilt on every composition from loggedIn and pendingDestroyState, so each opening
 * reflects the current state. Most entries only call the callbacks passed in. The last entry
 * shares pendingDestroyState and confirmDestroyState with CancelAccountDialog: it either revokes a
 * pending cancellation or asks that dialog to confirm a new one.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfileMenuContent(
    private val menuState: MutableState<Boolean>,
    private val loggedIn: Boolean,
    private val onEdit: () -> Unit,
    private val onWeb: (String) -> Unit,
    private val onBlocklist: () -> Unit,
    private val onAppeal: () -> Unit,
    private val onList: (String) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val pendingDestroyState: MutableState<Boolean>,
    private val confirmDestroyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Box {
            // Passing null indication means tapping the icon shows no ripple.
            val menuInteraction = remember { MutableInteractionSource() }
            Icon(
                Icons.Filled.Menu,
                "更多",
                Modifier
                    .size(24.dp)
                    .clickable(interactionSource = menuInteraction, indication = null) { menuState.value = true },
                tint = Jy.text
            )

            // ContextMenu's dismiss callback clears menuState, which removes the menu from
            // composition.
            if (menuState.value) {
                // When loggedIn is false, the list holds only the four web pages and clear cache.
                val items = mutableListOf<MenuItem>()
                if (loggedIn) items.add(MenuItem("编辑资料", onClick = onEdit))
                items.add(MenuItem("隐私政策", onClick = { onWeb("privacy") }))
                items.add(MenuItem("服务协议", onClick = { onWeb("service") }))
                items.add(MenuItem("社区公约", onClick = { onWeb("community") }))
                items.add(MenuItem("联系我们", onClick = { onWeb("contact") }))
                if (loggedIn) {
                    items.add(MenuItem("屏蔽名单", onClick = onBlocklist))
                    items.add(MenuItem("账号申诉", onClick = onAppeal))
                    items.add(MenuItem("收货地址", onClick = { onList("address") }))
                }
                // deleteRecursively also removes the cache directory itself and returns false on
                // partial failure, but that result is ignored, so the toast always appears.
                items.add(MenuItem("清除缓存", onClick = {
                    context.cacheDir.deleteRecursively()
                    AppState.show("缓存已清除")
                }))
                if (loggedIn) {
                    // groupStart is set only on this entry, which begins the account-action group.
                    items.add(MenuItem("退出登录", groupStart = true, onClick = { scope.launch { logout() } }))
                    // Here "cancel account" only raises confirmDestroyState; the request is sent
                    // later by CancelAccountDialog after the user confirms.
                    if (pendingDestroyState.value) items.add(MenuItem("撤回注销", onClick = { scope.launch { revokeDestroy(pendingDestroyState) } })) else items.add(MenuItem("注销账号", destructive = true, onClick = { confirmDestroyState.value = true }))
                }
                ContextMenu(items, { menuState.value = false }, true)
            }
        }
    }
}
