package com.nortetix.sleep

/**
 * 视频频道（Video.*）数据层。
 */
object VideoApi {

    /* ── 查询 ── */

    /** 浏览列表。 */
    fun list(page: Int, type: Int): List<SleepClip> =
        Api.get("Video.getVideoList", mapOf("type" to type.toString(), "p" to page.toString()))
            .jsonList().map(SleepClip::from)

    /**
     * 系列折叠 + 同系列选一：只保留有系列的条目，每个系列一条——有集号（>0）的取集号最小的，
     * 全无集号则 id 最小；有集号的排在无集号之前。同分时保留先出现的一条，顺序按系列首次出现。
     */
    fun dedupSeries(list: List<SleepClip>): List<SleepClip> =
        list.filter { it.hasSeries }
            .groupBy { it.seriesId }
            .mapNotNull { (_, group) ->
                group.reduce { acc, e -> if (betterFirst(e, acc)) e else acc }
            }

    /** a 是否应排在 b 之前（替换 b 作为系列代表）。 */
    private fun betterFirst(a: SleepClip, b: SleepClip): Boolean =
        if (a.episode > 0 && b.episode > 0) a.episode < b.episode
        else if (a.episode == 0 && b.episode == 0) (a.id.toIntOrNull() ?: 0) < (b.id.toIntOrNull() ?: 0)
        else a.episode > 0

    /**
     * 系列数据。Video.getSeries 返回 [{series, list}]——系列详情(title/cover/intro/
     * is_vip/iscollect/user_vip)与全集目录(list)。无数据时返回 null。
     */
    fun series(id: String): Pair<SeriesInfo, List<SleepClip>>? {
        // Only the first element of the response array is used; an empty array returns null
        // instead of an empty series.
        val item = Api.get("Video.getSeries", mapOf("seriesid" to id))
            .optJSONObject(0) ?: return null
        val s = item.optJSONObject("series")
        // A blank or missing series id falls back to the requested id. Flags are true only for the
        // exact string "1".
        val info = SeriesInfo(
            id = s?.str("id")?.takeIf { it.isNotBlank() } ?: id,
            title = s?.str("title") ?: "", cover = s?.str("cover") ?: "",
            intro = s?.str("intro") ?: "", isVipSeries = s?.str("is_vip") == "1",
            isCollected = s?.str("iscollect") == "1", isUserVip = s?.str("user_vip") == "1",
        )
        // A missing list gives no episodes, so details alone still return non-null.
        val episodes = item.optJSONArray("list")?.jsonList()?.map(SleepClip::from) ?: emptyList()
        return info to episodes
    }
}
