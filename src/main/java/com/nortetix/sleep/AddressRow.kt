/*
 * Holds one address row; full joins province, city and district directly, then a space and the
 * detail.
 */
package com.nortetix.sleep

data class AddressRow(
    val id: String,
    val name: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detail: String,
    val isDefault: String
) {
    val full: String get() = province + city + district + " " + detail
}
