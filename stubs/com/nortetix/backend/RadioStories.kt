/*
 * 后端替身的睡前故事（stand-in for the backend's story list, Radio.getStoryList）：录音故事给 /media/ 下的音频地址，
 * 朗读故事只给正文，App 用系统 TTS 读出。
 */
package com.nortetix.backend

private val stories = listOf(
    obj("id" to "1", "title" to "海边的灯塔", "href" to "/media/story1.wav", "body" to ""),
    obj("id" to "2", "title" to "月亮船", "href" to "", "body" to "夜深了，一只小小的月亮船慢慢划过天空，把星星一颗一颗送回家。"),
    obj("id" to "3", "title" to "森林里的雨", "href" to "", "body" to "雨落在树叶上，沙沙，沙沙。小松鼠抱着松果，在树洞里睡着了。"),
)

fun MutableMap<String, Handler>.stories() { this["Radio.getStoryList"] = { _ -> stories } }
