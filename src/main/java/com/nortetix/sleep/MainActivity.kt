package com.nortetix.sleep

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    /**
     * Each activity instance owns its own engine, so a recreated activity builds a new one;
     * onDestroy stops it.
     */
    private val engine = AmbientEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        // 沉浸式：状态栏 / 导航栏透明，内容延伸到边缘
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        Session.init(this)
        WechatPay.init(this)
        Im.setup(this)
        AppState.boot()
        Im.loginCurrent()
        // 后台加载底图，异常忽略
        Thread { runCatching { Backdrop.load() } }.start()
        setContent { JyRoot { NortetixRoot(engine) } }
    }

    override fun onDestroy() {
        // Stop the engine before the activity is torn down.
        engine.stopAll()
        super.onDestroy()
    }
}
