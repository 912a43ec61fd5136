/*
 * Builds Retrofit FieldApi instances against the base URL held in SessionStore and shares a single
 * OkHttp client among them. Reading api normalises the stored URL and reuses the cached service
 * unless that URL has changed. Every request passes through an interceptor that adds a Bearer
 * token from SessionStore, then through BASIC logging.
 */
package com.velrevio.field.app.data

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 客户端单例。
 * - baseUrl 支持运行时切换：切换后下一次请求立即生效
 * - 统一注入 Authorization 头
 * - 统一日志
 */
object ApiClient {

    /**
     * Holds the normalised base URL together with the service built for it, so the cache check and
     * the reuse refer to the same pair.
     */
    @Volatile private var cached: Pair<String, FieldApi>? = null

    private val http: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                val req = chain.request().newBuilder()
                // The token is read on every request, so a login or logout takes effect without
                // rebuilding the client, and a null or blank token sends no header.
                SessionStore.token?.takeIf { it.isNotBlank() }?.let {
                    req.header("Authorization", "Bearer $it")
                }
                chain.proceed(req.build())
            })
            .addInterceptor(logging)
            .build()
    }

    /** 构造（或复用缓存的）API Service。baseUrl 变化时重建 */
    val api: FieldApi get() {
        val base = normalize(SessionStore.baseUrl)
        val c = cached
        // Only the normalised string is compared, so inputs that differ in spaces or trailing
        // slashes reuse one service.
        if (c != null && c.first == base) return c.second

        val api = Retrofit.Builder()
            .baseUrl(base)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FieldApi::class.java)
        cached = base to api
        return api
    }

    /**
     * 规范化用户输入的地址：
     * - 为空时使用默认地址
     * - 自动补 http:// （如用户只输入 IP:端口）
     * - 强制以 /api/ 结尾
     */
    fun normalize(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) s = "https://api.field.example/api/"
        if (!s.startsWith("http")) s = "http://$s"
        // 去掉尾部多余 /
        s = s.trimEnd('/')
        // Trimming the slashes first means "host/api/" ends with "/api" and does not get a second
        // suffix.
        if (!s.endsWith("/api")) s += "/api"
        return "$s/"
    }
}
