package com.nortetix.sleep

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's envelope rules against a local HTTP server that answers by service name. */
@RunWith(RobolectricTestRunner::class)
class ApiEnvelopeTest {
    companion object {
        private lateinit var server: HttpServer

        @BeforeClass @JvmStatic fun start() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/appapi/") { ex ->
                val body = when (ex.requestURI.query.substringAfter("service=").substringBefore("&")) {
                    "T.obj" -> """{"ret":200,"data":{"code":0,"msg":"","info":{"id":"7"}}}"""
                    "T.expired" -> """{"ret":200,"data":{"code":700,"msg":"token"}}"""
                    "T.fail" -> """{"ret":200,"data":{"code":1004,"msg":"已注册"}}"""
                    else -> """{"ret":400,"data":{"msg":"bad service"}}"""
                }.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            server.start()
            System.setProperty("api.host", "http://127.0.0.1:${server.address.port}")
        }

        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }

    @Test fun envelopeRules() {
        Session.init(ApplicationProvider.getApplicationContext())
        assertEquals("7", Api.get("T.obj").getJSONObject(0).getString("id"))
        assertEquals("登录状态已失效，请重新登录", assertThrows(ApiException::class.java) { Api.get("T.expired") }.message)
        assertEquals("已注册", assertThrows(ApiException::class.java) { Api.post("T.fail") }.message)
        assertEquals("bad service", assertThrows(ApiException::class.java) { Api.get("T.none") }.message)
        assertEquals(Api.HOST + "/img/a.png", Api.abs("img/a.png"))
    }
}
