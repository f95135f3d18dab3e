// The backend stand-in: the app's server cannot be had, so this small HTTP server on this machine
// answers every path the app posts to, from its own state seeded by seed.json. It checks the
// body's "sign" field and the "sign" header as the app computes them, keeps users, SMS codes
// (logged, not sent), passwords, tokens, collections, VIP orders and uploaded avatars, serves the
// pictures, audio and videos the seed names (small placeholders), the agreement pages and the
// payment page, and takes the OSS upload (path-style PUT). Payment is a billing service: an order
// stays unpaid, so membership never starts here; only a test can set an order's paidAt.
package com.ty.qingsong.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.random.Random

/** The key of the body's sign field and of the audio token, as the app has it. */
const val SIGN_KEY = "YOUR_SIGN_KEY"

/** The key that ends the text the "sign" header signs, as the app has it. */
const val APP_KEY = "YOUR_APP_KEY"

private val HEADER_NAMES = listOf("appid", "platform", "timestamp", "brand", "model", "uuid", "network", "system", "version")
private val PHONE = Regex("^1[3-9]\\d{9}$")

fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The body's sign: the sorted fields as name+value, hashed, then hashed again with the key. */
fun bodySign(fields: Map<String, String>): String {
    val ascii = fields.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("") { it.key + it.value }
    return md5(md5(ascii).uppercase() + SIGN_KEY).uppercase()
}

/** The header's sign: headers then fields, stably sorted by name, as name=value joined by "&". */
fun headerSign(pairs: List<Pair<String, String>>): String =
    md5(pairs.sortedBy { it.first }.joinToString("&") { "${it.first}=${it.second}" } + "&appkey=$APP_KEY")

class Backend(private val port: Int = 0) {
    class User(val id: Int, var mobile: String, var nickname: String, val created: Long) {
        var password = ""
        var avatar = ""
        var sex = -1
        var birthday = ""
    }

    class Order(val orderNo: String, val uid: Int, val plan: JsonObject, val payType: Int, val created: Long) {
        /** When the billing service reported the order paid; it never does here. */
        @Volatile
        var paidAt: Long? = null
    }

    class Collected(val id: Int, val uid: Int, val bannerId: Int, val type: Int)

    class Sts(val accessKeyId: String, val accessKeySecret: String, val securityToken: String, val expires: Long)

    private val gson = Gson()
    private val seed: JsonObject = JsonParser.parseString(
        Backend::class.java.getResource("/seed.json")!!.readText()
    ).asJsonObject
    /** The contact of whole/baseInfo: about-page texts and the current version. */
    val contact: JsonObject = seed.getAsJsonObject("contact")
    private val banners = seed.getAsJsonArray("banners").map { it.asJsonObject }
    private val categories = seed.getAsJsonArray("categories").map { it.asJsonObject }
    private val plans = seed.getAsJsonArray("plans").map { it.asJsonObject }

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Int>()
    val smsCodes = mutableMapOf<String, String>()
    val collections = mutableListOf<Collected>()
    val orders = linkedMapOf<String, Order>()
    val uploads = mutableMapOf<String, ByteArray>()

    /** The API endpoints answered, in order. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val stsTokens = mutableListOf<Sts>()
    /** A broken server, for tests: endpoints answered with this raw body instead of their answer. */
    val replies: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    /** A slow server, for tests: endpoints whose answers wait while they are held here. */
    val held: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private lateinit var server: HttpServer

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                while (exchange.requestURI.path.removePrefix("/api/v1/") in held) Thread.sleep(20)
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                log("error on ${exchange.requestURI}: $e")
                send(exchange, 500, "<html><body>$e</body></html>".toByteArray(), "text/html")
            } finally {
                exchange.close()
            }
        }
        server.start()
        log("listening on $baseUrl")
        return this
    }

    fun stop() = server.stop(0)

    private fun log(text: String) = println("[backend] $text")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path.startsWith("/api/v1/") -> api(exchange, path.removePrefix("/api/v1/"))
            exchange.requestMethod == "PUT" -> ossPut(exchange, path)
            path.startsWith("/media/image/") -> send(exchange, 200, image(path.substringAfterLast('/')), "image/png")
            path.startsWith("/media/video/") -> send(exchange, 200, placeholder("video $path", 4096), "video/mp4")
            path == "/media/audio" -> audio(exchange)
            path.startsWith("/h5/agreement/") -> agreement(exchange, path.substringAfterLast('/'))
            path.startsWith("/pay/") -> payPage(exchange, path.removePrefix("/pay/"))
            else -> send(exchange, 404, "<html><body>404</body></html>".toByteArray(), "text/html")
        }
    }

    // ---- the API ----

    private fun api(exchange: HttpExchange, endpoint: String) {
        val form = parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val params = form.toMap()
        val headerPairs = HEADER_NAMES.map { it to (exchange.requestHeaders.getFirst(it) ?: "") }.toMutableList()
        val token = exchange.requestHeaders.getFirst("token")
        if (!token.isNullOrEmpty()) headerPairs.add("token" to token)
        val signed = params["sign"] == bodySign(params) &&
            headerSign(headerPairs + form).equals(exchange.requestHeaders.getFirst("sign") ?: "", ignoreCase = true)
        val answer = if (!signed) error(403, "签名错误") else {
            val user = token?.let { tokens[it] }?.let { uid -> users.first { it.id == uid } }
            if (endpoint.startsWith("user/") && user == null) error(401, "请先登录")
            else route(endpoint, params, user, token)
        }
        log("$endpoint -> ${answer["code"]}")
        calls.add(endpoint)
        send(exchange, 200, (replies[endpoint] ?: gson.toJson(answer)).toByteArray(), "application/json; charset=utf-8")
    }

    private fun route(endpoint: String, p: Map<String, String>, user: User?, token: String?): Map<String, Any?> = run { when (endpoint) {
        "whole/baseInfo" -> ok(mapOf("contact" to withUrls(contact), "share" to withUrls(seed.getAsJsonObject("share"))))
        "whole/categoryByAudio" -> {
            val scenario = p["scenario"]?.toIntOrNull() ?: 1
            ok(mapOf("title" to "分类", "list" to categories.filter { it["scenario"].asInt == scenario }
                .sortedBy { it["sort"].asInt }.map { categoryJson(it) }))
        }
        "whole/homeBannerByQS" -> ok(categories.filter { it["scenario"].asInt == 1 && it["id"].asInt != 0 }.sortedBy { it["sort"].asInt }.map { c ->
            categoryJson(c) + ("banner_list" to banners.filter { it["type"].asInt == 3 && it["scenario"].asString == "1" && inCategory(it, c["id"].asString) }
                .sortedBy { it["sort"].asInt }.take(4).map { bannerJson(it, user) })
        })
        "whole/banner" -> {
            val page = p["page"]?.toIntOrNull() ?: 1
            val limit = p["limit"]?.toIntOrNull() ?: 10
            ok(banners.filter { b ->
                b["type"].asString == p["type"] && (p["scenario"] == null || b["scenario"].asString == p["scenario"]) &&
                    (p["category_ids"].let { it == null || it == "null" || inCategory(b, it) })
            }.sortedBy { it["sort"].asInt }.drop((page - 1) * limit).take(limit).map { bannerJson(it, user) })
        }
        "whole/bannerInfo" -> banners.firstOrNull { it["id"].asString == p["id"] }?.let { b ->
            val listeners = b["listeners"].asInt
            ok(bannerJson(b, user) + mapOf("listener_number" to listeners,
                "listener_List" to (1..minOf(listeners, 5)).map { "$baseUrl/media/image/avatar-$it.png" }))
        } ?: error(404, "内容不存在")
        "whole/sendSms" -> {
            val mobile = p["mobile"].orEmpty()
            if (!PHONE.matches(mobile)) error(400, "手机号格式错误") else {
                val code = "%06d".format(Random.nextInt(1_000_000))
                smsCodes[mobile] = code
                log("SMS code for $mobile (${p["type"]}): $code")
                ok(listOf(mapOf("id" to smsCodes.size)))
            }
        }
        "auth/oneKeyLogin" -> {
            val mobile = runCatching {
                String(Base64.getUrlDecoder().decode(p["access_token"].orEmpty().substringBefore('.')))
            }.getOrDefault("")
            if (PHONE.matches(mobile)) login(userFor(mobile)) else error(400, "一键登录失败")
        }
        "auth/mobileLogin" -> {
            val mobile = p["mobile"].orEmpty()
            if (!takeCode(mobile, p["sms_code"])) error(400, "验证码错误") else login(userFor(mobile))
        }
        "auth/passwordLogin" -> users.firstOrNull { it.mobile == p["mobile"] && it.password.isNotEmpty() && it.password == p["password"] }
            ?.let { login(it) } ?: error(400, "账号或密码错误")
        "auth/forgetPassword" -> setPassword(p, users.firstOrNull { it.mobile == p["mobile"] } ?: return error(400, "该手机号未注册"))
        "user/changePassword" -> if (user!!.mobile != p["mobile"]) error(400, "请输入本账号绑定的手机号") else setPassword(p, user)
        "auth/vipPrice" -> ok(mapOf("info" to plans.mapIndexed { i, plan ->
            mapOf("id" to plan["id"].asInt, "type" to plan["type"].asString, "title" to plan["title"].asString, "day" to plan["day"].asInt,
                "money" to "%.2f".format(plan["money"].asDouble), "old_money" to plan["old_money"].asString, "content" to plan["content"].asString,
                "desc" to plan["desc"].asString, "save_day" to 0, "sort" to i, "status" to 1, "times" to 1)
        }, "pay_type" to seed["pay_types"]))
        "auth/ossStsToken" -> {
            val sts = Sts("STS." + UUID.randomUUID().toString().take(8), UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                System.currentTimeMillis() + 3_600_000)
            stsTokens.add(sts)
            ok(mapOf("AccessKeyId" to sts.accessKeyId, "AccessKeySecret" to sts.accessKeySecret, "SecurityToken" to sts.securityToken,
                "BucketName" to BUCKET, "Endpoint" to baseUrl, "Expiration" to time("yyyy-MM-dd'T'HH:mm:ss'Z'", sts.expires)))
        }
        "user/info" -> ok(mapOf("user_info" to userJson(user!!), "vip_info" to vipJson(user)))
        "user/out" -> {
            tokens.remove(token)
            ok(null, "退出成功")
        }
        "user/changeInfo" -> changeInfo(user!!, p["type"].orEmpty(), p[p["type"].orEmpty()].orEmpty())
        "user/setCollection" -> {
            val id = p["id"]?.toIntOrNull()
            val type = p["type"]?.toIntOrNull() ?: 1
            val existing = collections.firstOrNull { it.uid == user!!.id && it.bannerId == id && it.type == type }
            when {
                banners.none { it["id"].asInt == id } -> error(404, "内容不存在")
                existing != null -> {
                    collections.remove(existing)
                    ok(null, "取消收藏成功")
                }
                else -> {
                    collections.add(Collected((collections.maxOfOrNull { it.id } ?: 0) + 1, user!!.id, id!!, type))
                    ok(null, "收藏成功")
                }
            }
        }
        "user/collection" -> {
            val page = p["page"]?.toIntOrNull() ?: 1
            val limit = p["limit"]?.toIntOrNull() ?: 10
            ok(mapOf("list" to collections.filter { it.uid == user!!.id && it.type.toString() == p["type"] }.reversed()
                .drop((page - 1) * limit).take(limit).map { c ->
                    val b = bannerJson(banners.first { it["id"].asInt == c.bannerId }, user)
                    mapOf("id" to c.id, "banner_id" to c.bannerId, "type" to c.type, "banner_info" to b.filterKeys { it in setOf("duration", "id", "img", "title", "url") })
                }))
        }
        "user/vip" -> ok(mapOf(
            "price_list" to plans.map { mapOf("id" to it["id"].asInt, "type" to it["type"].asString, "day" to it["day"].asInt,
                "money" to it["money"].asDouble, "month_price" to it["month_price"].asInt, "is_discount" to it["is_discount"].asInt) },
            "comment_list" to seed.getAsJsonArray("comments").map { it.asJsonObject }.map { c ->
                mapOf("id" to c["id"].asInt, "nickname" to c["nickname"].asString, "vip_type" to c["vip_type"].asString,
                    "comment" to c["comment"].asString, "avatar" to "$baseUrl/media/image/comment-${c["id"].asInt}.png") },
            "discount_time" to mapOf("time" to seed["discount_seconds"].asInt),
            "user_pay_list" to seed.getAsJsonArray("buyers").mapIndexed { i, b ->
                mapOf("nickname" to b.asJsonObject["nickname"].asString, "time" to b.asJsonObject["time"].asString,
                    "avatar" to "$baseUrl/media/image/buyer-$i.png") }
        ))
        "user/payVip" -> {
            val plan = plans.firstOrNull { it["type"].asString == p["type"] }
            val payType = seed.getAsJsonArray("pay_types").map { it.asJsonObject["type"].asInt }.firstOrNull { it.toString() == p["pay_type"] }
            if (plan == null || payType == null) error(400, "请选择套餐和支付方式") else {
                val order = Order("QS" + System.currentTimeMillis() + orders.size, user!!.id, plan, payType, System.currentTimeMillis())
                orders[order.orderNo] = order
                ok(mapOf("order_no" to order.orderNo, "pay_type" to payType.toString(), "payment" to "$baseUrl/pay/${order.orderNo}"))
            }
        }
        "user/payOrderQuery" -> orders[p["order_no"]]?.takeIf { it.uid == user!!.id }
            ?.let { ok(mapOf("pay_status" to if (it.paidAt != null) 1 else 0)) } ?: error(404, "订单不存在")
        else -> error(404, "接口不存在")
    } }

    private fun ok(data: Any?, msg: String = "success") = mapOf("code" to 200, "data" to data, "environment" to "stand-in", "msg" to msg)

    private fun error(code: Int, msg: String) = mapOf("code" to code, "data" to null, "environment" to "stand-in", "msg" to msg)

    private fun takeCode(mobile: String, code: String?): Boolean {
        if (code.isNullOrEmpty() || smsCodes[mobile] != code) return false
        smsCodes.remove(mobile)
        return true
    }

    private fun setPassword(p: Map<String, String>, user: User): Map<String, Any?> = when {
        p["password"].isNullOrEmpty() -> error(400, "请输入密码")
        p["password"] != p["confirm_password"] -> error(400, "两次密码不一致")
        !takeCode(p["mobile"].orEmpty(), p["sms_code"]) -> error(400, "验证码错误")
        else -> {
            user.password = p["password"]!!
            ok("", "修改成功")
        }
    }

    private fun userFor(mobile: String): User = users.firstOrNull { it.mobile == mobile }
        ?: User((users.maxOfOrNull { it.id } ?: 10000) + 1, mobile, "用户" + mobile.takeLast(4), System.currentTimeMillis()).also { users.add(it) }

    private fun login(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        val vip = vipJson(user)
        return ok(mapOf("token" to token, "uid" to user.id, "is_vip" to if (vip?.get("vip_end_status") == 1) 1 else 0), "登录成功")
    }

    private fun changeInfo(user: User, type: String, value: String): Map<String, Any?> {
        when (type) {
            "nickname" -> if (value.isBlank()) return error(400, "昵称不能为空") else user.nickname = value
            "sex" -> user.sex = value.toIntOrNull()?.takeIf { it in -1..1 } ?: return error(400, "性别错误")
            "birthday" -> if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(value)) return error(400, "日期格式错误") else user.birthday = value
            "avatar" -> user.avatar = value
            else -> return error(400, "参数错误")
        }
        return ok(null, "修改成功")
    }

    /** Membership runs from the first paid order, each paid order adding its plan's days. */
    fun vipJson(user: User): Map<String, Any?>? {
        val paid = orders.values.filter { it.uid == user.id && it.paidAt != null }.sortedBy { it.paidAt }
        if (paid.isEmpty()) return null
        val end = paid.fold(0L) { end, order -> maxOf(end, order.paidAt!!) + order.plan["day"].asLong * 86_400_000 }
        val first = paid.first()
        return mapOf("id" to first.uid, "uid" to user.id, "status" to 1, "sys" to "android",
            "c_time" to time("yyyy-MM-dd HH:mm:ss", first.paidAt!!), "u_time" to time("yyyy-MM-dd HH:mm:ss", paid.last().paidAt!!),
            "date_v" to time("yyyy-MM-dd", first.paidAt!!), "e_time" to time("yyyy-MM-dd HH:mm:ss", end),
            "e_time_day" to time("yyyy-MM-dd", end), "e_time_int" to end / 1000,
            "vip_end_status" to if (end > System.currentTimeMillis()) 1 else 2,
            "vip_type" to paid.last().plan["type"].asString, "vip_type_note" to paid.last().plan["title"].asString)
    }

    private fun userJson(u: User) = mapOf("id" to u.id, "mobile" to u.mobile, "nickname" to u.nickname, "avatar" to u.avatar,
        "sex" to u.sex, "birthday" to u.birthday, "password" to "", "c_time" to time("yyyy-MM-dd HH:mm:ss", u.created),
        "u_time" to time("yyyy-MM-dd HH:mm:ss", u.created), "date_v" to time("yyyy-MM-dd", u.created), "from" to "android",
        "login_type" to 1, "os_type" to 1, "status" to 1, "sys" to "android", "channel_id" to 0, "launch_task_id" to 0,
        "pitcher_id" to 0, "apple_sub" to "", "pdf_no" to "", "qq_unionid" to "", "ref" to "", "unionid" to "", "weibo_unionid" to "")

    private fun categoryJson(c: JsonObject) = mapOf("id" to c["id"].asInt, "name" to c["name"].asString, "title" to c["title"].asString,
        "img" to baseUrl + c["img"].asString, "sort" to c["sort"].asInt, "isSelect" to false)

    private fun inCategory(b: JsonObject, ids: String) = b["category_ids"].asString.split(",").any { it.isNotEmpty() && it in ids.split(",") }

    private fun bannerJson(b: JsonObject, user: User?): Map<String, Any?> {
        val id = b["id"].asInt
        val type = b["type"].asInt
        val url = when (type) {
            1 -> "$baseUrl/media/image/background-$id.png"
            2 -> "$baseUrl/media/video/$id.mp4"
            else -> "$baseUrl/media/audio"
        }
        val collectType = if (type == 2) 2 else 1
        val categoryIds = b["category_ids"].asString
        return mapOf("id" to id, "type" to type, "title" to b["title"].asString, "img" to "$baseUrl/media/image/banner-$id.png",
            "url" to url, "video" to if (type == 2) url else "", "duration" to b["duration"].asString, "explain" to b["explain"].asString,
            "scenario" to b["scenario"].asString, "scenario_id_array" to listOf(b["scenario"].asString),
            "category_ids" to categoryIds, "category_id_array" to categoryIds.split(",").mapNotNull { it.toIntOrNull() },
            "is_vip_exclusive" to b["is_vip_exclusive"].asInt, "sort" to b["sort"].asInt, "key" to "media/$id", "guid" to "banner-$id",
            "collection_status" to if (collections.any { it.uid == user?.id && it.bannerId == id && it.type == collectType }) 1 else 2)
    }

    private fun withUrls(o: JsonObject): Map<String, Any?> = o.entrySet().associate { (k, v) ->
        k to when {
            !v.isJsonPrimitive -> v
            v.asJsonPrimitive.isNumber -> v.asInt
            v.asString.startsWith("/") -> baseUrl + v.asString
            else -> v.asString
        }
    }

    // ---- files and pages ----

    private fun audio(exchange: HttpExchange) {
        val query = parseForm(exchange.requestURI.rawQuery ?: "").toMap()
        val time = query["time"]?.toLongOrNull()
        val valid = time != null && abs(System.currentTimeMillis() / 1000 - time) <= 600 &&
            query["audio_token"] == md5(SIGN_KEY + time) && banners.any { it["id"].asString == query["id"] }
        if (valid) send(exchange, 200, placeholder("audio ${query["id"]}", 8192), "audio/mpeg")
        else send(exchange, 403, "<html><body>audio_token refused</body></html>".toByteArray(), "text/html")
    }

    private fun agreement(exchange: HttpExchange, which: String) {
        val title = if (which == "2") "隐私保护政策" else "用户协议"
        page(exchange, title, "<p>本页是${title}。使用本应用即表示您已阅读并同意本${title}的全部条款。</p>")
    }

    private fun payPage(exchange: HttpExchange, orderNo: String) {
        val order = orders[orderNo] ?: return send(exchange, 404, "<html><body>404</body></html>".toByteArray(), "text/html")
        page(exchange, "支付", "<p>订单号：${order.orderNo}</p><p>${order.plan["title"].asString} ￥${order.plan["money"].asDouble}</p>" +
            "<p>${if (order.paidAt != null) "已支付" else "等待支付"}</p>")
    }

    private fun page(exchange: HttpExchange, title: String, body: String) = send(exchange, 200,
        "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(),
        "text/html; charset=utf-8")

    /** The OSS PutObject of an STS session, path-style: /bucket/object, signed as OSS signs. */
    private fun ossPut(exchange: HttpExchange, path: String) {
        val h = exchange.requestHeaders
        val auth = h.getFirst("Authorization").orEmpty()
        val sts = stsTokens.firstOrNull { auth.startsWith("OSS ${it.accessKeyId}:") }
        val body = exchange.requestBody.readBytes()
        val expected = sts?.let { ossSignature(it.accessKeySecret, "PUT", h, path) }
        // Only the STS key, expiry, security token and signature are checked here. Real OSS also
        // rejects a Date header more than 15 minutes off its clock (RequestTimeTooSkewed) and a
        // Content-MD5 that does not match the body (InvalidDigest). This stub never does either.
        if (sts == null || sts.expires < System.currentTimeMillis() || h.getFirst("x-oss-security-token") != sts.securityToken ||
            auth != "OSS ${sts.accessKeyId}:$expected"
        ) {
            log("OSS upload refused: $path")
            // Every refusal gets SignatureDoesNotMatch here, even for an access key it does not
            // know. Real OSS answers InvalidAccessKeyId in that case.
            val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>SignatureDoesNotMatch</Code>" +
                "<Message>The request signature we calculated does not match the signature you provided.</Message>" +
                "<RequestId>${UUID.randomUUID()}</RequestId><HostId>127.0.0.1</HostId></Error>"
            exchange.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
            return send(exchange, 403, xml.toByteArray(), "application/xml")
        }
        // Any bucket named in the path is accepted, and the body is stored under the full path.
        // Real OSS answers NoSuchBucket for a bucket that does not exist.
        uploads[path] = body
        log("OSS upload stored: $path (${body.size} bytes)")
        exchange.responseHeaders.add("ETag", "\"" + MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02X".format(it) } + "\"")
        exchange.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
        send(exchange, 200, ByteArray(0), "application/xml")
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    private fun image(name: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xFFFF) / 65535f, 0.35f, 0.85f)
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun placeholder(label: String, size: Int): ByteArray {
        val unit = "QINGSONG $label ".toByteArray()
        return ByteArray(size) { unit[it % unit.size] }
    }

    companion object {
        const val BUCKET = "qingsong-avatar"

        fun parseForm(text: String): List<Pair<String, String>> = text.split("&").filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

        fun time(pattern: String, millis: Long): String = SimpleDateFormat(pattern, Locale.US).format(Date(millis))

        /** Base64 of HMAC-SHA1 over verb, Content-MD5, Content-Type, Date, the x-oss- headers and the resource. */
        fun ossSignature(secret: String, verb: String, h: Headers, resource: String): String {
            val ossHeaders = h.entries.filter { it.key.lowercase().startsWith("x-oss-") }
                .map { it.key.lowercase() to it.value.first().trim() }.sortedBy { it.first }
                .joinToString("") { "${it.first}:${it.second}\n" }
            val text = listOf(verb, h.getFirst("Content-MD5").orEmpty(), h.getFirst("Content-Type").orEmpty(), h.getFirst("Date").orEmpty())
                .joinToString("\n") + "\n" + ossHeaders + resource
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
        }
    }
}

/** Runs the server alone: the port is the first argument, 8765 by default. */
fun main(args: Array<String>) {
    Backend(args.firstOrNull()?.toIntOrNull() ?: 8765).start()
    Thread.currentThread().join()
}
