/*
 * Holds a user profile parsed from a JSON object, along with display text derived from its
 * membership and phone fields. from() reads each top-level VIP field first and falls back to the
 * same field in a nested "vip" object. When neither source gives a positive day count, it computes
 * the days left from the end date. gradeText uses looksInferred to replace a grade that only
 * echoes the day-based guess with a generic label.
 */
package com.nortetix.sleep

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

data class AppUser(
    val id: String,
    val nickname: String,
    val avatar: String,
    val signature: String,
    val token: String,
    val usersign: String,
    val vipType: String,
    val vipGrade: String,
    val vipEndtime: String,
    val vipDaysLeft: Int,
    val mobile: String,
    val sex: String = "0",
    val interests: String = "",
    val birthday: String = ""
) {
    val isVip: Boolean get() = vipType == "1"
    val gradeText: String
        get() = when {
            !isVip -> "未开通"
            // For example, grade "季度会员" with 100 days left equals inferred(100) and is more than 7
            // days from every plan length, so "会员" is shown instead.
            vipGrade.isNotEmpty() && !looksInferred(vipGrade, vipDaysLeft) -> vipGrade
            else -> "会员"
        }
    val expireLine: String
        get() = when {
            !isVip -> ""
            vipEndtime.isEmpty() -> "已开通"
            // Zero days falls through to the "today" wording, and daysLeft returns zero for past
            // end dates too.
            vipDaysLeft > 1 -> "$vipEndtime 到期 · 剩余 $vipDaysLeft 天"
            vipDaysLeft == 1 -> "$vipEndtime 到期 · 明天到期"
            else -> "$vipEndtime 到期 · 今日到期"
        }
    val maskedMobile: String
        get() = if (mobile.length >= 7) mobile.take(3) + "****" + mobile.takeLast(4) else mobile

    companion object {
        fun from(o: JSONObject): AppUser {
            val v = o.optJSONObject("vip")
            // A blank top-level value falls back to the nested object, and then to an empty
            // string.
            val vipType = o.str("vipType").ifBlank { v?.str("type") ?: "" }
            val vipGrade = o.str("vipGrade").ifBlank { v?.str("grade") ?: "" }
            val vipEndtime = o.str("vipEndtime").ifBlank { v?.str("endtime") ?: "" }
            // Zero or negative counts count as absent, so the nested days or the end date can
            // supply the value.
            val daysOwn = o.num("vipDaysLeft").let { if (it > 0) it else null }
            val vipDaysLeft = daysOwn ?: (v?.num("days") ?: 0)
            // The count is computed from the end date only when neither JSON source gave a
            // positive number.
            val left = if (vipDaysLeft == 0 && vipEndtime.isNotEmpty()) daysLeft(vipEndtime) else vipDaysLeft
            return AppUser(
                id = o.str("id"),
                nickname = o.str("user_nickname"),
                avatar = o.str("avatar"),
                signature = o.str("signature"),
                token = o.str("token"),
                usersign = o.str("usersign"),
                vipType = vipType,
                vipGrade = vipGrade,
                vipEndtime = vipEndtime,
                vipDaysLeft = left,
                mobile = o.str("mobile"),
                sex = o.str("sex").ifBlank { "0" },
                interests = o.str("interests"),
                birthday = birthdayText(o.str("birthday"))
            )
        }

        // Unix seconds become yyyy-MM-dd; other non-blank text is kept as is.
        fun birthdayText(raw: String): String {
            // A value of "0" is treated as no birthday set.
            if (raw.isBlank() || raw == "0") return ""
            return raw.toLongOrNull()
                ?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it * 1000)) }
                ?: raw
        }

        fun inferred(days: Int): String = when {
            days >= 300 -> "年度会员"
            days >= 150 -> "半年会员"
            days >= 70 -> "季度会员"
            days > 0 -> "月度会员"
            else -> "VIP"
        }

        // True when the grade matches the one guessed from the days left and those days
        // are not within a week of any standard plan length.
        fun looksInferred(grade: String, days: Int): Boolean {
            if (grade.isEmpty() || grade != inferred(days)) return false
            // For 100 days, the distances are 70, 10, 80 and 265, all over 7, so this is true. For
            // 95 days, the distance from 90 is 5, so it is false.
            return listOf(30, 90, 180, 365).all { kotlin.math.abs(days - it) > 7 }
        }

        fun daysLeft(end: String): Int = try {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Text in the wrong format throws ParseException, which the catch below turns into 0.
            val endDate = f.parse(end) ?: return 0
            val today = Calendar.getInstance().apply {
                time = Date()
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Both dates are cut to local midnight, so the difference counts whole calendar days,
            // and past dates are clamped to 0.
            val to = Calendar.getInstance().apply {
                time = endDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            ((to - today) / (24 * 60 * 60 * 1000L)).toInt().coerceAtLeast(0)
        } catch (_: Exception) {
            0
        }
    }
}
