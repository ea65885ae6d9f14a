/*
 * 后端替身的收货地址列表（stand-in for the backend's User.getAddressList, which the app's address book reads and
 * the tree does not name）：我的全部地址，默认地址在前，字段同 User.addAddress 的返回（is_default "1" 为默认）。
 */
package com.nortetix.backend

fun MutableMap<String, Handler>.addressList() {
    this["User.getAddressList"] = { c -> Db.addresses.values.filter { it.uid == c.user.id }.sortedByDescending { it.default }.map { addressJson(it) } }
}
