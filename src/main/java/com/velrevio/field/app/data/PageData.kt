/*
 * Generic page of records, with its counts held as strings.
 */
package com.velrevio.field.app.data

data class PageData<T>(
    val total: String? = null,
    val records: List<T>? = null,
    val current: String? = null,
    val size: String? = null,
    val pages: String? = null,
) {
    /**
     * A missing or non-numeric total gives 0.
     */
    val totalInt: Int get() = total?.toIntOrNull() ?: 0
}
