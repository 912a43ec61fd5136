package com.velrevio.field.app.data

import java.net.URI

/**
 * 图片 URL 统一处理:
 * 1. 旧 SeaweedFS-S3 地址及 CDN 上各种 field-files 路径 → CDN 的 buckets/field-files/<path>
 * 2. 指向 127.0.0.1 / localhost 的 URL → 替换为当前登录环境的 API host
 */
object ImageUrl {
    private const val SEAWEED_PREFIX = "http://10.6.0.8:8333/field-files/"
    private const val CDN_PREFIX = "https://file.field-cdn.example/buckets/field-files"
    private const val CDN_OLD_PREFIX = "file.field-cdn.example/field-files/"

    fun fix(url: String?): String? {
        if (url.isNullOrBlank()) return null
        var u = url.trim()
        // 1. SeaweedFS 8333 → CDN bucket
        if (u.startsWith(SEAWEED_PREFIX, ignoreCase = true)) {
            // Everything after the old prefix is kept verbatim, query string included.
            return "$CDN_PREFIX/${u.substring(SEAWEED_PREFIX.length)}"
        }

        val bucketMarker = "buckets/field-files/"
        val oldMarker = "field-files/"

        // 含 buckets/field-files/ 的 CDN URL → 只保留第一个 bucket path 之后的部分
        val bIdx = u.indexOf(bucketMarker, ignoreCase = true)
        // Only applies when the CDN host appears somewhere, so an already-correct URL maps to
        // itself.
        if (bIdx >= 0 && u.contains("file.field-cdn.example", ignoreCase = true)) {
            return "$CDN_PREFIX/${u.substring(bIdx + bucketMarker.length)}"
        }

        // CDN 直连 bucket 路径（无 /buckets/ 中间层）→ 加上
        val oIdx = u.indexOf(CDN_OLD_PREFIX, ignoreCase = true)
        // The prefix has no scheme, so it matches http and https alike.
        if (u.contains("file.field-cdn.example", ignoreCase = true) && oIdx >= 0) {
            return "$CDN_PREFIX/${u.substring(oIdx + CDN_OLD_PREFIX.length)}"
        }

        // 其他 CDN URL → 从第一个 field-files/ 之后重写
        if (u.contains("file.field-cdn.example", ignoreCase = true)) {
            val fIdx = u.indexOf(oldMarker, ignoreCase = true)
            if (fIdx >= 0) {
                return "$CDN_PREFIX/${u.substring(fIdx + oldMarker.length)}"
            }
        }

        // 2. 本地地址按当前 API host 换掉。
        val apiOrigin = apiOrigin()
        // If the API origin cannot be derived, local URLs are returned unchanged.
        if (apiOrigin != null) {
            for (prefix in listOf("http://127.0.0.1", "https://127.0.0.1", "http://localhost", "https://localhost")) {
                if (u.startsWith(prefix, ignoreCase = true)) {
                    val rest = u.substring(prefix.length)
                    // Drops any port, e.g. ":8080/img/a.png" keeps "/img/a.png"; with no slash the
                    // URL stays as is.
                    val slash = rest.indexOf('/')
                    if (slash >= 0) u = apiOrigin + rest.substring(slash)
                }
            }
        }
        return u
    }

    private fun apiOrigin(): String? = runCatching {
        val uri = URI(SessionStore.baseUrl)
        val host = uri.host ?: return@runCatching null
        val port = if (uri.port > 0) ":${uri.port}" else ""
        "${uri.scheme ?: "http"}://$host$port"
    }.getOrNull()
}
