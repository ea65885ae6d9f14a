/*
 * 后端替身（stand-in）里社区一区补上的服务：User.report 举报用户（用户主页「⋯」菜单，无动态可举报时），
 * 与 Dynamic.report / Video.report 同样记一条举报。
 */
package com.nortetix.backend

fun MutableMap<String, Handler>.community() {
    this["User.report"] = { c -> report(c, "user", (Db.user(c["touid"]) ?: fail("用户不存在")).id); null }
}
