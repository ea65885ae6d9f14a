/*
 * 后端替身（stand-in for the app's backend server, which cannot be had）：一个本机 HTTP 服务，
 * 按 Api.kt 的协议回答 /appapi/?service=Xxx.yyy（信封 ret/data{code,msg,info}），收存 /upload_file.php
 * 上传的文件并带 Range 回放，生成 /media/ 下的白噪音和占位图，并按坐标与时间算出 /v1/forecast 天气。
 * 状态全在内存（Db），服务名到处理函数见 services。
 * 测试里：Backend.start() 返回基址，并设置系统属性 api.host / weather.url（须在 Api 首次使用前）。
 * 单独运行：见 README（main 打印基址）。
 */
package com.nortetix.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** 业务失败：code 与 msg 放进信封（700 = 登录失效）。 */
class Fail(val code: Int, msg: String) : Exception(msg)
fun fail(msg: String, code: Int = 1): Nothing = throw Fail(code, msg)

/** 放进 data 层（不在 info 里）的字段，如 Login.getCode 的 verificationcode。 */
class Data(val fields: JSONObject)

/** 一次调用：查询串与表单合并后的参数，以及 uid+token 对得上的当前用户。 */
class Call(val p: Map<String, String>, val me: User?) {
    operator fun get(k: String) = p[k].orEmpty().trim()
    fun int(k: String) = this[k].toDoubleOrNull()?.toInt() ?: 0
    val user: User get() = me ?: fail("登录状态已失效，请重新登录", 700)
    val page: Int get() = maxOf(1, int("p"))
}
typealias Handler = (Call) -> Any?

/** 第 p 页（每页 20）。 */
fun <T> List<T>.page(c: Call, n: Int = 20): List<T> = drop((c.page - 1) * n).take(n)
fun flag(b: Boolean) = if (b) "1" else "0"
fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: "") } }
fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }

object Backend {
    /** 服务名 → 处理函数；各业务文件往里登记，后续服务照此添加。 */
    val services = HashMap<String, Handler>().apply { accounts(); posts(); videos(); radio(); stories(); others(); grab()
        videoComments(); myVideos(); community(); addressList(); messages() }
    private var server: HttpServer? = null
    var base = ""; private set
    val uploads: File by lazy { Files.createTempDirectory("backend-uploads").toFile() }

    /** 启动（每个 JVM/类加载器一次），返回基址并让 Api.HOST 与天气地址指向本机。 */
    @Synchronized fun start(port: Int = 0): String {
        if (server != null) return base
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/appapi/") { ex -> guard(ex) { api(ex) } }
        s.createContext("/upload_file.php") { ex -> guard(ex) { upload(ex) } }
        s.createContext("/uploads/") { ex -> guard(ex) {
            val f = File(uploads, ex.requestURI.path.substringAfterLast('/'))
            if (f.isFile) send(ex, f.readBytes(), mime(f.name)) else send(ex, "not found".toByteArray(), "text/plain", 404)
        } }
        s.createContext("/media/") { ex -> guard(ex) { val n = ex.requestURI.path.substringAfterLast('/'); send(ex, Media.make(n), mime(n)) } }
        s.createContext("/v1/forecast") { ex -> guard(ex) { send(ex, Weather.forecast(query(ex.requestURI.rawQuery)).toString().toByteArray(), "application/json") } }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        System.setProperty("api.host", base)
        System.setProperty("weather.url", "$base/v1/forecast")
        Db.users.size // 载入种子数据
        return base
    }

    private fun guard(ex: HttpExchange, block: () -> Unit) = try { block() } catch (e: Throwable) {
        e.printStackTrace()
        runCatching { json(ex, obj("ret" to 500, "data" to obj("code" to 500, "msg" to e.toString()))) }
    } finally { ex.close() }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** uid 与 token 对得上、账号未注销才算当前用户；顺带记下活跃时间。 */
    private fun who(uid: String?, token: String?): User? =
        Db.users[uid?.toIntOrNull()]?.takeIf { !token.isNullOrEmpty() && token in it.tokens && !it.gone() }?.also { it.active = now() }

    private fun api(ex: HttpExchange) {
        val p = HashMap(query(ex.requestURI.rawQuery))
        if (ex.requestMethod == "POST") p.putAll(query(String(ex.requestBody.readBytes())))
        val service = p["service"].orEmpty()
        val h = services[service] ?: return json(ex, obj("ret" to 400, "msg" to "接口不存在", "data" to obj("code" to 400, "msg" to "接口不存在：$service")))
        val data = obj("code" to 0, "msg" to "", "info" to JSONArray())
        try {
            when (val r = synchronized(Db) { h(Call(p, who(p["uid"], p["token"]))) }) {
                is Data -> r.fields.keys().forEach { data.put(it, r.fields.get(it)) }
                is JSONArray -> data.put("info", r)
                is JSONObject -> data.put("info", JSONArray().put(r))
                is Iterable<*> -> data.put("info", arr(r))
            }
        } catch (f: Fail) {
            data.put("code", f.code).put("msg", f.message)
        }
        json(ex, obj("ret" to 200, "data" to data))
    }

    /** multipart：uid、token、file；回平铺的 {code,msg,path}。 */
    private fun upload(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        val body = ex.requestBody.readBytes()
        val fields = HashMap<String, String>()
        var file: Pair<String, ByteArray>? = null
        val sep = "--$boundary".toByteArray()
        var at = find(body, sep, 0)
        while (boundary.isNotEmpty() && at >= 0) {
            val start = at + sep.size + 2
            val next = find(body, "\r\n--$boundary".toByteArray(), start)
            if (next < 0) break
            val headEnd = find(body, "\r\n\r\n".toByteArray(), start)
            val head = String(body, start, headEnd - start)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val content = body.copyOfRange(headEnd + 4, next)
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename != null && name == "file") file = filename to content else fields[name] = String(content)
            at = next + 2
        }
        val r = when {
            synchronized(Db) { who(fields["uid"], fields["token"]) } == null -> obj("code" to 700, "msg" to "登录状态已失效，请重新登录")
            file == null || file.second.isEmpty() -> obj("code" to 1, "msg" to "请选择要上传的文件")
            else -> synchronized(Db) {
                val ext = file.first.substringAfterLast('.', "bin").filter { it.isLetterOrDigit() }.lowercase().ifEmpty { "bin" }
                val f = File(uploads, "${Db.next("file")}.$ext")
                f.writeBytes(file.second)
                obj("code" to 0, "msg" to "", "path" to "/uploads/${f.name}")
            }
        }
        json(ex, r)
    }

    private fun find(b: ByteArray, pat: ByteArray, from: Int): Int {
        outer@ for (i in from..b.size - pat.size) {
            for (j in pat.indices) if (b[i + j] != pat[j]) continue@outer
            return i
        }
        return -1
    }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "mp4" -> "video/mp4"; "m4a" -> "audio/mp4"
        "wav" -> "audio/wav"; else -> "application/octet-stream"
    }

    private fun json(ex: HttpExchange, o: JSONObject) = send(ex, o.toString().toByteArray(), "application/json; charset=utf-8")

    /** 整段或按 Range（bytes=a-b / a- / -n）回一段，音视频播放器靠它拖动与续读。 */
    private fun send(ex: HttpExchange, b: ByteArray, type: String, status: Int = 200) {
        val len = b.size.toLong()
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val m = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (m == null || status != 200) {
            ex.sendResponseHeaders(status, if (len == 0L) -1 else len)
            ex.responseBody.write(b); return
        }
        val (x, y) = m.destructured
        val from = if (x.isEmpty()) len - (y.toLongOrNull() ?: 0) else x.toLong()
        val to = if (x.isEmpty() || y.isEmpty()) len - 1 else minOf(y.toLong(), len - 1)
        if (from < 0 || from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */$len")
            ex.sendResponseHeaders(416, -1); return
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/$len")
        ex.sendResponseHeaders(206, to - from + 1)
        ex.responseBody.write(b, from.toInt(), (to - from + 1).toInt())
    }
}

/** 单独运行：参数为端口（缺省随机空闲端口），打印基址后一直服务。 */
fun main(args: Array<String>) {
    println("backend stand-in: " + Backend.start(args.firstOrNull()?.toIntOrNull() ?: 0))
    Thread.currentThread().join()
}
