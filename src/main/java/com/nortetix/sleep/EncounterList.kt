/*
 * Any failure of the online call yields an empty list, so errors look like no results.
 */
package com.nortetix.sleep

suspend fun encounterList(sex: Int): List<NearUser> = try { CommunityApi.online(sex) } catch (e: Throwable) { emptyList() }
