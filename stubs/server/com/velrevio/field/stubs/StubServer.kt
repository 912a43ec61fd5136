// Stand-in for the field API server (data/FieldApi.kt), which can't be had here. It keeps everything
// in memory and answers, under /api/field/..., every call the app makes: sign-in with the accounts in
// stubs/accounts.json (token, me, logout), image upload (files served back under /api/files/), work
// logs (create, own and team lists, detail, delete), team members and the daily summary, the app
// version (system properties stub.versionCode / stub.versionName) and a plain reverse-geocoding
// stand-in. Every reply is the app's ApiResp wrapper with HTTP 200; the wrapper's code tells the result.
// Start: mvn -B -q test-compile exec:java -Dstub.port=8089 ; tests start StubServer in-process.
package com.velrevio.field.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velrevio.field.app.data.ApiResp
import com.velrevio.field.app.data.AppVersionVO
import com.velrevio.field.app.data.CreateLogReq
import com.velrevio.field.app.data.EmployeeData
import com.velrevio.field.app.data.FieldLogVO
import com.velrevio.field.app.data.GeoData
import com.velrevio.field.app.data.LoginData
import com.velrevio.field.app.data.LoginReq
import com.velrevio.field.app.data.MemberVO
import com.velrevio.field.app.data.PageData
import com.velrevio.field.app.data.SummaryVO
import com.velrevio.field.app.data.UploadData
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.Buffer

/** An error answer: the wrapper keeps [code] and the message. */
private class ApiError(val code: Int, message: String) : Exception(message)

/** One entry of the accounts file: the password plus the EmployeeData the app is shown. */
private class Account(val password: String, val emp: EmployeeData) {
    val id: String get() = emp.id!!
    val teamIds: Set<String> = emp.teams.orEmpty().mapNotNull { it.id }.toSet()
}

private const val TOKEN_TTL_SECONDS = 7 * 24 * 3600L
private val TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val PHONE = Regex("""^(?:\+?86)?1[3-9]\d{9}$|^0\d{2,3}-?\d{7,8}(?:-\d{1,6})?$""")
private const val NO_LOCATION = "尚未取得定位，无法提交；请到开阔处点「重新定位」"

// Gson fills missing JSON fields with null even where the Kotlin type says non-null; these helpers
// take the value as nullable, so the null check really happens.
private fun str(s: String?): String = s?.trim() ?: ""
private fun <T> list(l: List<T>?): List<T> = l ?: emptyList()

class StubServer(port: Int = 0, accountsFile: File = File("stubs/accounts.json")) {
    private val requestedPort = port
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val accounts: List<Account> = JsonParser.parseString(accountsFile.readText()).asJsonArray.map {
        Account(it.asJsonObject["password"].asString, gson.fromJson(it, EmployeeData::class.java))
    }
    private val lock = Any()
    private val sessions = HashMap<String, Pair<Account, Long>>() // token -> account, expiry millis
    private val logs = LinkedHashMap<String, FieldLogVO>()        // id -> stored log (canDelete unset)
    private val files = HashMap<String, ByteArray>()              // upload id -> bytes
    private var nextLogId = 1L
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService

    /** The port actually bound (after [start]). */
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer {
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        server.executor = pool
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        if (ex.requestMethod == "GET" && path.startsWith("/api/files/")) {
            val bytes = synchronized(lock) { files[path.removePrefix("/api/files/").removeSuffix(".jpg")] }
            return if (bytes == null) send(ex, 404, "text/plain", "not found".toByteArray())
            else send(ex, 200, "image/jpeg", bytes)
        }
        val resp: ApiResp<Any?> = try {
            val data = synchronized(lock) { route(ex, path.removePrefix("/api/"), body) }
            ApiResp(200, "操作成功", data, true)
        } catch (e: ApiError) {
            ApiResp(e.code, e.message)
        } catch (e: JsonParseException) {
            ApiResp(400, "请求参数格式错误")
        } catch (e: Exception) {
            ApiResp(500, "服务器内部错误：${e.message}")
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(resp).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, path: String, body: ByteArray): Any? {
        val m = ex.requestMethod
        val q = query(ex.requestURI.rawQuery)
        val me by lazy { auth(ex) }
        val logId = path.removePrefix("field/logs/").takeIf { path.startsWith("field/logs/") && '/' !in it && it.isNotEmpty() }
        return when {
            m == "POST" && path == "field/auth/login" -> login(body)
            m == "POST" && path == "field/auth/logout" -> { me; sessions.remove(token(ex)); null }
            m == "GET" && path == "field/auth/me" -> me.emp
            m == "POST" && path == "field/upload/image" -> { me; upload(ex, body) }
            m == "POST" && path == "field/logs" -> createLog(me, body)
            m == "GET" && path == "field/logs/my" -> myLogs(me, q)
            m == "GET" && path == "field/logs/team" -> teamLogs(me, q)
            m == "GET" && path == "field/logs/team/summary" -> summary(me, q["date"])
            m == "GET" && path == "field/members" -> members(me, q["date"])
            m == "GET" && path == "field/app/version" -> { me; version() }
            m == "GET" && path == "field/geo/reverse" -> { me; geo(q) }
            m == "GET" && logId != null -> detail(me, logId)
            m == "DELETE" && logId != null -> { delete(me, logId); null }
            else -> throw ApiError(404, "接口不存在")
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")).trim() }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private inline fun <reified T> parse(body: ByteArray): T =
        gson.fromJson(String(body, Charsets.UTF_8), T::class.java) ?: throw ApiError(400, "请求参数格式错误")

    // ---- auth ----

    private fun token(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    private fun auth(ex: HttpExchange): Account {
        val t = token(ex)
        val s = sessions[t]
        if (s == null || s.second < System.currentTimeMillis()) {
            sessions.remove(t)
            throw ApiError(401, "登录已失效，请重新登录")
        }
        return s.first
    }

    private fun login(body: ByteArray): LoginData {
        val req = parse<LoginReq>(body)
        val username = str(req.username)
        val password = (req.password as String?).orEmpty()
        if (username.isEmpty() || password.isEmpty()) throw ApiError(400, "请输入账号和密码")
        val a = accounts.find { it.emp.username == username && it.password == password }
            ?: throw ApiError(401, "账号或密码错误")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = a to System.currentTimeMillis() + TOKEN_TTL_SECONDS * 1000
        return LoginData(token, TOKEN_TTL_SECONDS.toString(), a.emp.manager, a.emp)
    }

    private fun requireManager(me: Account) {
        if (!me.emp.manager) throw ApiError(403, "仅管理员可查看")
    }

    /** Everyone sharing a team with [me] (the manager included). */
    private fun team(me: Account) = accounts.filter { a -> a.teamIds.any { it in me.teamIds } }

    // ---- upload ----

    private fun upload(ex: HttpExchange, body: ByteArray): UploadData {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            .substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) throw ApiError(400, "请以 multipart/form-data 上传图片")
        val reader = MultipartReader(Buffer().write(body), boundary)
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            if (!Regex("""\bname="file"""").containsMatchIn(disposition)) continue
            val bytes = part.body.readByteArray()
            if (bytes.isEmpty()) break
            val name = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "image.jpg"
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            val id = UUID.randomUUID().toString().replace("-", "")
            files[id] = bytes
            return UploadData("${url}api/files/$id.jpg", name, bytes.size.toString(), image?.width, image?.height)
        }
        throw ApiError(400, "请选择要上传的图片")
    }

    // ---- logs ----

    /** The log as [me] sees it: canDelete exactly when [me] owns it. */
    private fun view(me: Account, vo: FieldLogVO) = vo.copy(canDelete = vo.userId == me.id)

    private fun createLog(me: Account, body: ByteArray): FieldLogVO {
        val r = parse<CreateLogReq>(body)
        val clientLogId = str(r.clientLogId)
        if (clientLogId.isNotEmpty()) {
            logs.values.find { it.userId == me.id && it.clientLogId == clientLogId }?.let { return view(me, it) }
        }
        val company = str(r.companyName)
        val contact = str(r.contactName)
        val business = str(r.companyBusiness)
        val done = str(r.workDone)
        val next = str(r.nextAction)
        val photos = list(r.photoUrls as List<String?>?).map { str(it) }.filter { it.isNotEmpty() }
        fun need(ok: Boolean, msg: String) { if (!ok) throw ApiError(400, msg) }
        // The same rules, order and messages as the app's FieldViewModel.validate().
        need(company.length in 2..60, "公司名称需 2~60 个字")
        need(contact.length in 2..20, "联系人需 2~20 个字")
        need(business.length in 2..80, "主营业务需 2~80 个字")
        need(done.length in 10..500, "做了什么事需 10~500 个字")
        need(next.length in 2..200, "下一步跟进需 2~200 个字")
        need(photos.isNotEmpty(), "请至少拍摄 1 张现场照片")
        need(r.longitude != null && r.latitude != null, NO_LOCATION)
        val workTime = str(r.workTime)
        need(runCatching { LocalDateTime.parse(workTime, TIME_FMT) }.isSuccess, "工作时间格式应为 yyyy-MM-dd HH:mm:ss")
        val phone = str(r.contactPhone)
        val head = if (contact.isEmpty()) company else "$company（$contact）"
        val vo = FieldLogVO(
            id = (nextLogId++).toString(), clientLogId = clientLogId.ifEmpty { null },
            userId = me.id, userName = me.emp.name, deptName = me.emp.deptName,
            workTime = workTime, workDate = workTime.take(10),
            companyName = company, contactName = contact, companyBusiness = business,
            contactPhone = phone.ifEmpty { null }, workDone = done, nextAction = next,
            content = "$head｜$done｜下一步：$next",
            address = str(r.address).ifEmpty { null }, longitude = r.longitude, latitude = r.latitude,
            coordinateType = r.coordinateType, locationSource = r.locationSource,
            locationAccuracy = r.locationAccuracy, locationTime = r.locationTime,
            photoCount = photos.size, photos = photos, createTime = LocalDateTime.now().format(TIME_FMT),
            phoneValid = phone.isEmpty() || PHONE.matches(phone.replace(" ", "")),
        )
        logs[vo.id!!] = vo
        return view(me, vo)
    }

    /** Logs of [users], filtered by the optional date (on workDate) and keyword. */
    private fun find(users: Collection<String>, q: Map<String, String>): List<FieldLogVO> {
        val date = q["date"].orEmpty()
        val kw = q["keyword"].orEmpty()
        return logs.values.filter { l ->
            l.userId in users && (date.isEmpty() || l.workDate == date) && (kw.isEmpty() ||
                listOf(l.companyName, l.contactName, l.companyBusiness, l.workDone, l.nextAction, l.address)
                    .any { it?.contains(kw, ignoreCase = true) == true })
        }
    }

    /** Newest first (workTime, then id), 1-based pageNum. */
    private fun page(me: Account, found: List<FieldLogVO>, q: Map<String, String>): PageData<FieldLogVO> {
        val size = (q["pageSize"]?.toIntOrNull() ?: 10).coerceIn(1, 500)
        val num = (q["pageNum"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val sorted = found.sortedWith(compareByDescending<FieldLogVO> { it.workTime }.thenByDescending { it.id!!.toLong() })
        val skip = minOf((num - 1L) * size, sorted.size.toLong()).toInt()
        val records = sorted.drop(skip).take(size).map { view(me, it) }
        val pages = (sorted.size + size - 1) / size
        return PageData(sorted.size.toString(), records, num.toString(), size.toString(), pages.toString())
    }

    private fun myLogs(me: Account, q: Map<String, String>): PageData<FieldLogVO> {
        var found = find(listOf(me.id), q)
        if (q["scope"] == "today") found = found.filter { it.workDate == LocalDate.now().toString() }
        return page(me, found, q)
    }

    private fun teamLogs(me: Account, q: Map<String, String>): PageData<FieldLogVO> {
        requireManager(me)
        val users = team(me).map { it.id }.filter { q["userId"].isNullOrEmpty() || it == q["userId"] }
        return page(me, find(users, q), q)
    }

    private fun mayView(me: Account, log: FieldLogVO) =
        log.userId == me.id || (me.emp.manager && team(me).any { it.id == log.userId })

    private fun detail(me: Account, id: String): FieldLogVO {
        val log = logs[id] ?: throw ApiError(404, "日志不存在")
        if (!mayView(me, log)) throw ApiError(403, "无权查看该日志")
        return view(me, log)
    }

    private fun delete(me: Account, id: String) {
        val log = logs[id] ?: throw ApiError(404, "日志不存在")
        if (log.userId != me.id) throw ApiError(403, "只能删除自己的日志")
        logs.remove(id)
    }

    // ---- team ----

    private fun members(me: Account, date: String?): List<MemberVO> {
        requireManager(me)
        val day = date?.takeIf { it.isNotEmpty() } ?: LocalDate.now().toString()
        return team(me).map { a ->
            val own = logs.values.filter { it.userId == a.id }
            MemberVO(a.id, a.emp.name, a.emp.deptName, a.emp.avatar,
                dayCount = own.count { it.workDate == day }, count = own.size, lastTime = own.maxOfOrNull { it.workTime!! })
        }
    }

    private fun summary(me: Account, date: String?): SummaryVO {
        val day = date?.takeIf { it.isNotEmpty() } ?: LocalDate.now().toString()
        val members = members(me, day)
        val ids = members.map { it.userId }.toSet()
        val dayLogs = logs.values.filter { it.userId in ids && it.workDate == day }
        val places = dayLogs.mapNotNull { it.address?.trim() }.filter { it.isNotEmpty() }.distinct().size
        val submitted = members.filter { (it.dayCount ?: 0) > 0 }
        return SummaryVO(
            date = day, logCount = dayLogs.size.toString(), submitUserCount = submitted.size.toString(),
            memberCount = members.size.toString(), placeCount = places.toString(),
            notSubmitUsers = members.filter { (it.dayCount ?: 0) == 0 },
            topUsers = submitted.sortedByDescending { it.dayCount ?: 0 },
        )
    }

    // ---- misc ----

    private fun version() = AppVersionVO(
        versionCode = System.getProperty("stub.versionCode")?.toIntOrNull() ?: 2,
        versionName = System.getProperty("stub.versionName") ?: "1.0.1",
        forceUpdate = 0, enabled = 1,
    )

    private fun geo(q: Map<String, String>): GeoData {
        val lon = q["longitude"]?.toDoubleOrNull()
        val lat = q["latitude"]?.toDoubleOrNull()
        if (lon == null || lat == null || lon !in -180.0..180.0 || lat !in -90.0..90.0) {
            throw ApiError(400, "经纬度参数错误")
        }
        return GeoData(address = "坐标 $lat, $lon 附近", coordinateType = "GCJ02", provider = "stub")
    }
}

/** Starts the stand-in on -Dstub.port (default 8089) with -Dstub.accounts (default stubs/accounts.json). */
fun main() {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8089
    val accounts = File(System.getProperty("stub.accounts") ?: "stubs/accounts.json")
    val server = StubServer(port, accounts).start()
    println("Field API stand-in listening on ${server.url} (app base URL ${server.url}api/)")
    Thread.currentThread().join()
}
