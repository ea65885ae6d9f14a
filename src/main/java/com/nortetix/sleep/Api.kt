/*
 * Wraps the app backend's HTTP API on OkHttp with one shared in-memory cookie jar. Service calls
 * go through request, which adds session and language fields, runs the call synchronously and
 * parses the outer envelope; envelope and payload then unwrap it. File uploads, whether streamed
 * from a Uri, given as bytes or as a downscaled JPEG, all end in send, which posts multipart form
 * data with retries. All calls block, so callers must run them off the main thread.
 */
package com.nortetix.sleep

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/** App 后端 API，响应格式 ret/data -> code/info。
 *  跨请求保留 cookie。 */
object Api {
    /** 后端地址，可由系统属性 api.host 指向别处（如本机的后端替身）。 */
    val HOST: String = System.getProperty("api.host") ?: "https://www.app-backend.example"
    val BASE = "$HOST/appapi/"

    /**
     * Keyed by domain, path and name, so a cookie with the same name under another path is kept
     * separately and a newer cookie with the same key replaces the old one.
     */
    private val cookies = object : CookieJar {
        private val store = mutableMapOf<String, Cookie>()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(store) {
            for (c in cookies) store[c.domain + "|" + c.path + "|" + c.name] = c
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(store) {
            // 过期的 cookie 不再发送
            val now = System.currentTimeMillis()
            // Removing expired entries here, under the same lock as saving, keeps the map from
            // growing with dead cookies between requests.
            store.values.removeAll { it.expiresAt < now }
            store.values.filter { it.matches(url) }
        }
    }

    /**
     * The upload client is derived from this one, so it shares the cookie jar and the 30-second
     * connect timeout.
     */
    private val http = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 上传专用：写超时 10 分钟、读超时 2 分钟。 */
    private val uploadHttp = http.newBuilder()
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    /** 相对路径转绝对 URL */
    fun abs(path: String): String {
        // For example abs("img/a.png") and abs("/img/a.png") both give HOST + "/img/a.png", while
        // a value starting with "http" is returned unchanged.
        if (path.isBlank()) return ""
        if (path.startsWith("http")) return path
        return HOST + if (path.startsWith("/")) path else "/$path"
    }

    /** 组装 service 请求：自动带 uid/token/language，GET 拼查询串、POST 放表单体。
     *  返回解包后的 info 列表（信封校验 ret、服务端 code、data 形态全在内部处理）。 */
    fun get(service: String, params: Map<String, String> = emptyMap()): JSONArray = envelope(request(service, params, false))
    fun post(service: String, params: Map<String, String> = emptyMap()): JSONArray = envelope(request(service, params, true))
    /** 以 GET 请求，只校验 ret，返回外层信封中的 data 对象。 */
    fun payload(service: String, params: Map<String, String> = emptyMap()): JSONObject {
        // Unlike get and post, this skips the inner code check, so a non-zero code or a missing
        // info still returns the data object.
        val root = request(service, params, false)
        if (root.optInt("ret") != 200) throw ApiException(root.optString("msg", "请求失败"))
        return root.optJSONObject("data") ?: JSONObject()
    }

    /** 组装并执行 service 请求，返回外层信封。 */
    private fun request(service: String, params: Map<String, String>, post: Boolean): JSONObject {
        val lang = if (Locale.getDefault().language.startsWith("en")) "en" else "zh-cn"
        // A LinkedHashMap keeps these four keys first in the query string; in GET mode a caller
        // param with the same key overwrites the value in place.
        val all = linkedMapOf("service" to service, "uid" to Session.uid, "token" to Session.token, "language" to lang)
        // For POST the caller's params go only into the form body, while service, uid, token and
        // language always stay in the query string.
        if (!post) all.putAll(params)
        val qs = all.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val req = Request.Builder().url(BASE + "?" + qs)
        if (post) req.post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
        val resp = http.newCall(req.build()).execute()
        // The body is read before the status check, so it is consumed on every path; a non-JSON
        // body makes JSONObject throw JSONException rather than ApiException.
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw ApiException("网络请求失败，请稍后再试")
        return JSONObject(body)
    }

    /** 校验外层信封与服务端 code（700 = token 失效），解出 info（任何形态都返回列表）。 */
    private fun envelope(root: JSONObject): JSONArray {
        if (root.optInt("ret") != 200) {
            throw ApiException(root.optJSONObject("data")?.optString("msg")?.ifBlank { null } ?: "请求失败")
        }
        // A 200 envelope without a data object is still treated as a failure.
        val data = root.optJSONObject("data") ?: throw ApiException("请求失败")
        when (data.optInt("code", -1)) {
            0 -> {}
            700 -> throw ApiException("登录状态已失效，请重新登录")
            else -> throw ApiException(data.optString("msg").ifBlank { "请求失败" })
        }
        // info 可能是数组也可能是对象
        return when (val info = data.opt("info")) {
            is JSONArray -> info
            is JSONObject -> JSONArray().put(info)
            else -> JSONArray()
        }
    }

    /**
     * 从 Uri 流式上传：全程以流写出，不把文件整个读进内存。
     * [onProgress] 回调 0~1。
     */
    fun upload(context: Context, uri: Uri, mime: String, filename: String, onProgress: ((Float) -> Unit)? = null): JSONObject {
        val resolver = context.contentResolver
        // 取不到文件大小则为 -1
        val total = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            override fun contentLength() = total
            // The stream is reopened on every call, so each retry in send rewrites the whole file
            // from the start.
            override fun writeTo(sink: BufferedSink) {
                val input = resolver.openInputStream(uri) ?: throw ApiException("读取文件失败")
                input.use {
                    val buf = ByteArray(64 * 1024)
                    var sent = 0L
                    var last = 0L
                    while (true) {
                        val n = it.read(buf)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        // Reports at most once per 256 KiB beyond the last report and only when
                        // the size is known. With 64 KiB reads and a 1 MiB file, the first report
                        // comes after 320 KiB as 0.3125.
                        if (onProgress != null && total > 0 && sent - last > 256 * 1024) {
                            last = sent
                            onProgress((sent.toFloat() / total))
                        }
                    }
                    // Sent after the loop even when the size was unknown, so callers always get a
                    // final 1.
                    onProgress?.invoke(1f)
                }
            }
        }
        return send(filename, body)
    }

    /** 图片上传：缩放到长边 2048 以内 + JPEG 压缩，再走 [upload]。 */
    fun uploadImage(context: Context, uri: Uri, filename: String = "upload.jpg"): JSONObject {
        // A null bitmap covers every decode failure, because decodeScaled swallows exceptions
        // through runCatching.
        val bmp = decodeScaled(context, uri, 2048) ?: throw ApiException("读取图片失败")
        val bytes = ByteArrayOutputStream().use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, it)
            it.toByteArray()
        }
        // Safe at this point because the JPEG bytes were already copied out by toByteArray.
        bmp.recycle()
        return upload(bytes, "image/jpeg", filename)
    }

    /** 内存字节上传，不做缩放，原样发送传入的字节。 */
    fun upload(bytes: ByteArray, mime: String = "image/jpeg", filename: String = "upload.jpg"): JSONObject =
        send(filename, bytes.toRequestBody(mime.toMediaType()))

    /** 上传单个文件，网络抖动时最多尝试 3 次。 */
    private fun send(filename: String, file: RequestBody): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("uid", Session.uid)
            .addFormDataPart("token", Session.token)
            .addFormDataPart("file", filename, file)
            .build()
        val req = Request.Builder().url("$HOST/upload_file.php").post(body).build()
        val raw = run {
            // Only IOException is caught and retried. Waits are 1.5 s after the first failure and
            // 3 s after the second, and the third failure throws.
            repeat(3) { attempt ->
                try {
                    uploadHttp.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) throw ApiException("上传失败（${resp.code}）")
                        // Returns from the whole run block, ending the retry loop on the first
                        // successful response.
                        return@run resp.body?.string().orEmpty()
                    }
                } catch (_: IOException) {
                    if (attempt == 2) throw ApiException("网络不稳定，上传失败，请重试")
                    Thread.sleep(1500L * (attempt + 1))
                }
            }
            ""
        }
        // 非 JSON 响应也按上传失败处理
        val json = runCatching { JSONObject(raw) }.getOrElse { throw ApiException("上传失败") }
        // Unlike envelope, the upload response is flat: code and msg sit at the top level, and a
        // missing code counts as 0.
        when (json.optInt("code")) {
            0 -> {}
            700 -> throw ApiException("登录状态已失效，请重新登录")
            else -> throw ApiException(json.optString("msg").ifBlank { "上传失败" })
        }
        return json
    }

    /** 下采样解码：API 28+ 用 ImageDecoder 解码期直接缩到目标尺寸，
     *  低版本按 inSampleSize 二次幂采样 + Exif 旋转。 */
    private fun decodeScaled(context: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val longSide = maxOf(info.size.width, info.size.height)
                if (longSide > maxSide)
                    // Both sides scale by maxSide/longSide, so 4000x3000 with maxSide 2048 becomes
                    // 2048x1536; integer division rounds down.
                    decoder.setTargetSize(info.size.width * maxSide / longSide, info.size.height * maxSide / longSide)
            }
        } else run {
            val resolver = context.contentResolver
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only pass fills outWidth and outHeight without allocating pixels.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Doubles the power-of-two sample while the long side divided by the sample is still
            // above maxSide. For an 8192 long side and 2048 this stops at 4, giving 2048; 4000
            // stops at 2, giving 2000.
            while (maxOf(opts.outWidth, opts.outHeight) / sample > maxSide) sample *= 2
            val bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) } ?: return null
            // Orientation is read from a third stream; if the stream cannot be opened the rotation
            // defaults to 0.
            val deg = resolver.openInputStream(uri)?.use { when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            } } ?: 0f
            if (deg == 0f) bmp else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(deg) }, true)
        }
    }.getOrNull()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
