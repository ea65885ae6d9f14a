/*
 * Stateless signer: one pure function of the map.
 */
package com.nortetix.sleep

import java.security.MessageDigest

/** 接口签名：参数按键排序拼成 k=v&k=v 后取 MD5（小写十六进制）。 */
object Signer {
    /**
     * Keys sort in String natural order, so {b=2, a=1} hashes a=1&b=2. Values are joined as they
     * are, without escaping.
     */
    fun sign(params: Map<String, String>): String =
        MessageDigest.getInstance("MD5")
            .digest(params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
